/*
 * Callback interface that TrafficMonitor.start takes, one per running timer.
 */
package talvitix.juicyscore.networkstatistic;

public interface TxTrafficStatsCallback {
    /** The device has sent more bytes; called on the monitor's thread. */
    void updateStat();
}

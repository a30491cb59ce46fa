/*
 * Wraps Android's traffic counters; the wifi figures are derived by subtraction.
 */
package talvitix.juicyscore.networkstatistic;

/** Bytes moved since boot: over mobile networks, and the rest of the total, counted as wifi. */
public final class TrafficStats {

    public static long getMobileRx() {
        return android.net.TrafficStats.getMobileRxBytes();
    }

    public static long getMobileTx() {
        return android.net.TrafficStats.getMobileTxBytes();
    }

    public static long getWifiRx() {
        // Clamps the unsupported value -1 to 0, so a total of 1000 with mobile -1 gives 1000, not
        // 1001.
        return android.net.TrafficStats.getTotalRxBytes() - Math.max(getMobileRx(), 0);
    }

    public static long getWifiTx() {
        return android.net.TrafficStats.getTotalTxBytes() - Math.max(getMobileTx(), 0);
    }
}

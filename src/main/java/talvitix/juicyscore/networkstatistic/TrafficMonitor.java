/*
 * Polls the total sent bytes on a daemon timer every 5 s and fires the callback from the timer
 * thread on each change.
 */
package talvitix.juicyscore.networkstatistic;

import java.util.Timer;
import java.util.TimerTask;

/** Checks the bytes sent every few seconds and calls back when they have grown. */
public class TrafficMonitor {

    private static final long periodMillis = 5000;

    private Timer timer;

    public synchronized void start(final TxTrafficStatsCallback callback) {
        // Cancels any earlier timer, so repeated start calls never leave two pollers running.
        stop();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            // Sentinel that makes the first run, at delay 0, call back.
            private long lastTx = Long.MIN_VALUE;

            @Override
            public void run() {
                long tx = android.net.TrafficStats.getTotalTxBytes();
                if (tx != lastTx) {
                    lastTx = tx;
                    callback.updateStat();
                }
            }
        }, 0, periodMillis);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

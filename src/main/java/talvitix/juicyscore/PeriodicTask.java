/*
 * Runs one delayed end on the main thread. start posts it after millis, cancel removes it, and
 * running says whether it is still pending.
 */
package talvitix.juicyscore;

import android.os.Handler;
import android.os.Looper;

/** Runs for the given time; when it is up, onTick and then onFinish are called on the main thread. */
public abstract class PeriodicTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long millis;
    private boolean running;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            // running goes false before the callbacks, so isRunning inside onTick or onFinish
            // returns false.
            running = false;
            onTick();
            onFinish();
        }
    };

    public PeriodicTask(long millis) {
        this.millis = millis;
    }

    public abstract void onTick();

    public abstract void onFinish();

    public PeriodicTask start() {
        running = true;
        handler.postDelayed(end, millis);
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        running = false;
        // Removing an end that has already run does nothing.
        handler.removeCallbacks(end);
    }
}

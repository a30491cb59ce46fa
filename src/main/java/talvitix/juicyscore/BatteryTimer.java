/*
 * Wraps CountDownTimer so each tick calls one callback without the time left, and the finish does
 * nothing. Ticks come on the thread that built the timer, which needs a Looper.
 */
package talvitix.juicyscore;

import android.os.CountDownTimer;

/** Calls back every interval, from start on, until millisInFuture have passed. */
public class BatteryTimer extends CountDownTimer {

    public interface Callback {
        void onTick();
    }

    private final Callback callback;

    public BatteryTimer(long millisInFuture, long interval, Callback callback) {
        super(millisInFuture, interval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        callback.onTick();
    }

    @Override
    public void onFinish() {}
}

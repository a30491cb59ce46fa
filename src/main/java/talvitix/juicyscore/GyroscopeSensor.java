/*
 * Turns gyroscope rates into running angles. The constructor registers a listener at the normal
 * sensor rate, and each event adds rate times elapsed time to each axis. The callback gets the
 * totals once a second has passed since the last report. The angles are never reset; stop only
 * unregisters.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Adds up the gyroscope's rates into the degrees turned about x, y and z, given at most once a second. */
public class GyroscopeSensor {

    public interface Callback {
        void onAngles(double x, double y, double z);

        void onLog(String message);
    }

    private final SensorManager sensorManager;
    private final double[] angles = new double[3];
    private long lastEventNanos;
    private long lastReportNanos;

    private final SensorEventListener listener;

    public GyroscopeSensor(Context context, final Callback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The first event has no earlier timestamp, so it only sets the time base.
                if (lastEventNanos != 0) {
                    double seconds = (event.timestamp - lastEventNanos) / 1e9;
                    // Rates are radians per second: 0.5 over 0.2 s is 0.1 rad, about 5.73 degrees.
                    for (int i = 0; i < 3; i++) angles[i] += Math.toDegrees(event.values[i] * seconds);
                }
                lastEventNanos = event.timestamp;
                // lastReportNanos starts at 0, so the first event normally reports at once, and
                // later ones about every second.
                if (event.timestamp - lastReportNanos >= 1_000_000_000L) {
                    lastReportNanos = event.timestamp;
                    callback.onAngles(angles[0], angles[1], angles[2]);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null) {
            // Without a gyroscope nothing is registered, and onAngles never comes.
            callback.onLog("No gyroscope");
        } else {
            sensorManager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
    }
}

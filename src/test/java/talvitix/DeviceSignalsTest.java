/*
 * Robolectric tests of three device signals: how many emulator signs VirtualDeviceChecker needs,
 * which root signs RootChecker and RootInfoCollector report, and how GyroscopeSensor turns rate
 * readings into angles. Each test sets Build values or system-service shadows directly, so the
 * classes under test see a faked device.
 */
package talvitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import talvitix.juicyscore.GyroscopeSensor;
import talvitix.juicyscore.RootChecker;
import talvitix.juicyscore.RootInfoCollector;

/** The rules behind the device signals the SDK sends to its page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignalsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emulatorNeedsOneSignWhenStrictAndTwoOtherwise() {
        VirtualDeviceChecker checker = new VirtualDeviceChecker(context);
        // This hardware name is one emulator sign: enough in strict mode, not enough otherwise.
        ShadowBuild.setHardware("ranchu");
        assertTrue(checker.setStrict(true).isVirtual());
        assertFalse(checker.setStrict(false).isVirtual());
        // An emulator fingerprint adds a second sign, which is enough with strict mode still off.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A/1:user/release-keys");
        assertTrue(checker.isVirtual());
    }

    @Test
    public void rootSignsAreTestKeysAndRootAppsThatOnlyTheAppsListNames() {
        // A plain test device shows no root sign.
        assertFalse(new RootChecker(context).isRooted());
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(context.getPackageManager()).installPackage(magisk);
        // An installed package with this name is enough on its own to count as rooted.
        assertTrue(new RootChecker(context).isRooted());
        // test-keys in the build tags is listed by collect; with true, the installed root apps
        // follow it, joined by "|".
        ShadowBuild.setTags("test-keys");
        assertEquals("test-keys", new RootInfoCollector().collect(context, false));
        assertEquals("test-keys|com.topjohnwu.magisk", new RootInfoCollector().collect(context, true));
    }

    @Test
    public void gyroscopeRatesAddUpToAnglesGivenOnceASecond() {
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(gyroscope);
        List<double[]> angles = new ArrayList<>();
        new GyroscopeSensor(context, new GyroscopeSensor.Callback() {
            @Override
            public void onAngles(double x, double y, double z) {
                angles.add(new double[] {x, y, z});
            }

            @Override
            public void onLog(String message) {}
        });
        // Readings of 1, 0 and -2 rad/s at 1.0, 1.5 and 2.0 s, with timestamps in nanoseconds,
        // integrate over the one second between the first and last reading to 1, 0 and -2 rad.
        // Only two reports result, and the second carries those totals in degrees.
        for (long millis : new long[] {1000, 1500, 2000}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {1, 0, -2}).setTimestamp(millis * 1_000_000).build());
        }
        assertEquals(2, angles.size());
        assertArrayEquals(new double[] {Math.toDegrees(1), 0, Math.toDegrees(-2)}, angles.get(1), 1e-6);
    }
}

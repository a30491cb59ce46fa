/*
 * Reads the battery. Current draw comes from BatteryManager properties, and the charging state and
 * charge percent come from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.Nullable;

public class BatteryInfo {

    public static class Status {
        public final boolean charging;
        /** Percent. */
        public final int level;

        Status(boolean charging, int level) {
            this.charging = charging;
            this.level = level;
        }
    }

    /** Average battery current in microamperes, "" when the device doesn't tell. */
    public String getAverage(Context context) {
        return readProperty(context, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
    }

    /** Battery current now in microamperes, "" when the device doesn't tell. */
    public String getCurrentNow(Context context) {
        return readProperty(context, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    }

    private static String readProperty(Context context, int property) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // getIntProperty gives Integer.MIN_VALUE for an unsupported property. That value and a
        // missing BatteryManager both become an empty string.
        int value = manager == null ? Integer.MIN_VALUE : manager.getIntProperty(property);
        return value == Integer.MIN_VALUE ? "" : String.valueOf(value);
    }

    /** From the last battery broadcast; null when there was none. */
    @Nullable
    public static Status getStatus(Context context) {
        // Registering a null receiver listens to nothing; it only returns the last sticky battery
        // intent, or null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return null;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. The level is scaled to percent with integer division:
        // level 3 of scale 4 gives 75. A missing scale is taken as 100 and a missing level as 0.
        return new Status(
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
                battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}

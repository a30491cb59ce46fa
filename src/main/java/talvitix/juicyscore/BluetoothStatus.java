/*
 * Reads whether Bluetooth is switched on, through BluetoothManager's adapter.
 */
package talvitix.juicyscore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.Nullable;

public final class BluetoothStatus {

    public static class Info {
        public final boolean enabled;

        Info(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** Null when the device has no Bluetooth. */
    @Nullable
    public static Info read(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Null means no BluetoothManager or no adapter. An adapter that is present but off gives
        // an Info with enabled false.
        return adapter == null ? null : new Info(adapter.isEnabled());
    }
}

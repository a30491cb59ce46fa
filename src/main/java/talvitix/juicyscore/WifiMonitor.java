/*
 * Reports wifi changes to one listener. The constructor registers a receiver for network-state and
 * signal-strength broadcasts at once. Each broadcast makes the receiver read the current
 * connection info from WifiManager and pass it on. stop unregisters the receiver.
 */
package talvitix.juicyscore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

/** Gives the listener the wifi connection info each time the wifi network or its signal changes. */
public class WifiMonitor {

    public interface WifiListener {
        void onWifiChanged(@Nullable WifiInfo wifiInfo);
    }

    private final Context context;
    private WifiListener listener;

    /**
     * Reads fresh connection info rather than the broadcast's extras; broadcasts that arrive
     * before setListener are dropped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (listener != null) listener.onWifiChanged(wifiManager == null ? null : wifiManager.getConnectionInfo());
        }
    };

    public WifiMonitor(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void setListener(WifiListener listener) {
        this.listener = listener;
    }

    /**
     * Call once per monitor; Android throws IllegalArgumentException when unregistering a receiver
     * that is not registered.
     */
    public void stop() {
        context.unregisterReceiver(receiver);
    }
}

/*
 * Watches cellular networks from the moment it is built. The constructor registers a
 * NetworkCallback, each event is posted to the main thread, and the listener hears connected or
 * lost together with the signal level read at that point. stop unregisters the callback, and the
 * listener can be set or replaced at any time.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

/** Tells the listener, on the main thread, when a cellular network comes or goes, with the signal level 0-4. */
public class CellularMonitor {

    public interface CellularListener {
        void onConnectivityChanged(boolean isConnected, int signalLevel);
    }

    private final Context context;
    /**
     * NetworkCallback events arrive on a ConnectivityManager thread; this handler moves listener
     * calls to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CellularListener listener;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            // Called for each cellular network that comes up, so two such networks give two calls.
            notifyListener(true);
        }

        @Override
        public void onLost(@NonNull Network network) {
            notifyListener(false);
        }
    };

    public CellularMonitor(Context context) {
        this.context = context;
        // Monitoring starts here, before any listener is set.
        connectivity().registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), callback);
    }

    public void setListener(CellularListener listener) {
        this.listener = listener;
    }

    public void stop() {
        connectivity().unregisterNetworkCallback(callback);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void notifyListener(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so events arriving before setListener
                // are dropped.
                if (listener != null) listener.onConnectivityChanged(connected, signalLevel());
            }
        });
    }

    private int signalLevel() {
        // getSignalStrength exists from API 28 on. Below that, and when it returns null, the level
        // is 0, the same value as the weakest signal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        SignalStrength strength = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
        return strength == null ? 0 : strength.getLevel();
    }
}

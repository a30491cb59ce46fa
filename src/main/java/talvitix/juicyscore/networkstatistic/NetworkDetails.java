/*
 * Describes the phone's connectivity as short strings for the scoring page. One method gives the
 * transports the active network uses, and the other says whether audio is in a call.
 */
package talvitix.juicyscore.networkstatistic;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class NetworkDetails {

    /** Indexed by NetworkCapabilities.TRANSPORT_*. */
    private static final String[] transports = {"cellular", "wifi", "bluetooth", "ethernet", "vpn"};

    /** The transports of the active network joined with '|'; null with no active network. */
    @Nullable
    public static String getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Null capabilities give null, which differs from the empty string returned when none of
        // the five transports match.
        if (capabilities == null) return null;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < transports.length; i++) {
            // Index i doubles as the transport constant, cellular 0 through vpn 4, so higher
            // transport constants are never checked.
            if (capabilities.hasTransport(i)) found.add(transports[i]);
        }
        // For example, cellular plus vpn gives "cellular|vpn".
        return TextUtils.join("|", found);
    }

    /** "1" while a call is going on, "0" otherwise. */
    @Nullable
    public static String getActiveCalls(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return null;
        int mode = audioManager.getMode();
        // Both carrier calls and VoIP-style communication count; ringing or normal mode gives "0".
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION ? "1" : "0";
    }
}

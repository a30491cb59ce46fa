/*
 * Counts signs of an emulator and compares the count with a threshold. Each Build value counts at
 * most once, however many markers it holds. Each QEMU file present counts once, and so does the
 * operator name, so the count runs from 0 to 9.
 */
package talvitix;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

/** Tells an emulator by its signs: build values, QEMU device files, the operator name "Android". */
public class VirtualDeviceChecker {

    private static final String[] buildMarkers = {
            "generic", "emulator", "sdk_gphone", "google_sdk", "goldfish", "ranchu", "vbox86", "genymotion"};

    private static final String[] qemuFiles = {"/dev/socket/qemud", "/dev/qemu_pipe", "/dev/goldfish_pipe"};

    private final Context context;
    private boolean strict;

    public VirtualDeviceChecker(Context context) {
        this.context = context;
    }

    /** Strict: one sign is enough; otherwise two are needed. */
    public VirtualDeviceChecker setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean isVirtual() {
        int signs = 0;
        for (String value : new String[] {Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.HARDWARE, Build.PRODUCT}) {
            for (String marker : buildMarkers) {
                if (value != null && value.toLowerCase(Locale.US).contains(marker)) {
                    signs++;
                    break;
                }
            }
        }
        for (String path : qemuFiles) {
            if (new File(path).exists()) signs++;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && "Android".equals(telephony.getNetworkOperatorName())) signs++;
        // Example: MODEL sdk_gphone64 and PRODUCT sdk_gphone64_x86_64 give 2 signs, which is
        // virtual in either mode. A device showing a single sign counts as virtual only in strict
        // mode.
        return signs >= (strict ? 1 : 2);
    }
}

/*
 * Holds shared constants and helpers: host lists, the installer packages accepted as known stores,
 * hex encoding, and data-partition sizes.
 */
package talvitix.juicyscore;

import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.Nullable;

import java.util.Arrays;

public final class DeviceUtils {

    /** The hosts the SDK works with, checked at start for being unreachable or local. */
    public static String[] domains = {"sdk.provider.example"};

    /** The domain a page request's host must be or end in: the base URL's and the regional hosts share it. */
    public static final String[] allowedHosts = {"provider.example"};

    public static final String[] trustedInstallers = {
            "com.android.vending", "com.google.android.feedback", "ru.vk.store",
            "com.huawei.appmarket", "com.sec.android.app.samsungapps", "com.xiaomi.market"};

    public static boolean isTrustedInstaller(@Nullable String packageName) {
        // A null package name is never in the list, so it gives false.
        return Arrays.asList(trustedInstallers).contains(packageName);
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // The & 15 masks undo Java's sign extension: byte 0xAF, held as -81, gives a then f.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }

    /** Size of the data partition, in megabytes. */
    public static long getTotalSpace() {
        // Shifting right by 20 divides by 1,048,576 and rounds down: 64,000,000,000 bytes give
        // 61035.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() >> 20;
    }

    /** Space on the data partition the app may use, in megabytes. */
    public static long getFreeSpace() {
        // getAvailableBytes counts only space open to ordinary apps, so it can be less than the
        // free blocks.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() >> 20;
    }
}

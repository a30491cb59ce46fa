/*
 * Gathers root signs into one string: build tags, su binaries present and, when asked, known root
 * packages installed. An empty string means none was found.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The signs of root found, joined with '|': test-keys, su binaries and, with the apps list, root apps. */
public class RootInfoCollector {

    private static final String[] suPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    private static final String[] rootApps = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser", "com.kingroot.kinguser"};

    public String collect(Context context, boolean collectAppsList) {
        List<String> signs = new ArrayList<>();
        // test-keys in Build.TAGS marks a build that was not signed with release keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) signs.add("test-keys");
        for (String path : suPaths) {
            if (new File(path).exists()) signs.add(path);
        }
        if (collectAppsList) {
            for (String app : rootApps) {
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent or
                    // not visible to this app, so only packages it finds are added.
                    context.getPackageManager().getPackageInfo(app, 0);
                    signs.add(app);
                } catch (PackageManager.NameNotFoundException ignore) {}
            }
        }
        // Example: test-keys plus /system/xbin/su give test-keys|/system/xbin/su.
        return TextUtils.join("|", signs);
    }
}

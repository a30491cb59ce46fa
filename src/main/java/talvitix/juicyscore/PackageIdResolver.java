/*
 * Reports three uid figures in one call, logging the package count on the way.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.Nullable;

import java.util.List;

/** Package ids (uids): this app's, the number of installed packages and the highest id, joined with '|'. */
public class PackageIdResolver {

    public interface PackageIdListener {
        void onLog(String message);
    }

    @Nullable
    public String resolve(@Nullable Context context, PackageIdListener listener) {
        // With no context it returns null and logs nothing.
        if (context == null) return null;
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        int highest = 0;
        for (ApplicationInfo app : apps) {
            highest = Math.max(highest, app.uid);
        }
        listener.onLog("PackageIdResolver: " + apps.size() + " packages");
        // Example: own uid 10234, 180 packages and highest uid 10412 give 10234|180|10412. With no
        // packages, the highest is 0.
        return context.getApplicationInfo().uid + "|" + apps.size() + "|" + highest;
    }
}

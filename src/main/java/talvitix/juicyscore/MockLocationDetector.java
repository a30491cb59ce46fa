/*
 * Lists the installed packages that request the mock-location permission, leaving this app out.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MockLocationDetector {

    /** Installed apps, other than this one, asking for ACCESS_MOCK_LOCATION; null when the list can't be read. */
    @Nullable
    public static List<String> findMockApps(Context context) {
        List<String> apps = new ArrayList<>();
        try {
            // Only packages visible to this app are listed. GET_PERMISSIONS fills
            // requestedPermissions, which is null for apps that request none.
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                if (info.requestedPermissions != null && !info.packageName.equals(context.getPackageName())
                        && Arrays.asList(info.requestedPermissions).contains("android.permission.ACCESS_MOCK_LOCATION")) {
                    apps.add(info.packageName);
                }
            }
        } catch (RuntimeException e) {
            // Returns null rather than an empty list, so a failed read is told apart from finding
            // no apps.
            return null;
        }
        return apps;
    }
}

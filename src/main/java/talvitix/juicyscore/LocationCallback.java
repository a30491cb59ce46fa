/*
 * Two entry points for fixes: the cached one from start, and each later update.
 */
package talvitix.juicyscore;

import android.location.Location;

import androidx.annotation.NonNull;

public interface LocationCallback {
    /** A last known fix, given at start. */
    void onLocation(@NonNull Location location);

    /** A new fix. */
    void onLocationChanged(@NonNull Location location);
}

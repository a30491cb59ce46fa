/*
 * Holds what both location providers share: the context, the callback, a 10-second update
 * interval, and the permission check each start runs first.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Gives its callback the last known location and then updates, once fine or coarse location is granted. */
public abstract class LocationProvider {

    /**
     * 10000 ms, the interval both subclasses request updates at.
     */
    protected static final long intervalMillis = 10000;

    protected final Context context;
    protected final LocationCallback callback;

    protected LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Does nothing without the location permission; start again once it is granted. */
    public abstract void start();

    public abstract void stop();

    protected boolean permitted() {
        // Either permission is enough; coarse alone gives less precise fixes.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

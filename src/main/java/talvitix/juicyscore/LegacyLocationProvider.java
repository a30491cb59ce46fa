/*
 * Implements LocationProvider on the platform LocationManager. start checks permission, passes the
 * newest cached fix among the enabled providers to onLocation, and asks each provider for updates,
 * which reach onLocationChanged. stop removes the one listener from every provider at once.
 */
package talvitix.juicyscore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

/** Over LocationManager: the newest last known fix of the allowed providers, then their updates. */
public class LegacyLocationProvider extends LocationProvider {

    private final LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            callback.onLocationChanged(location);
        }

        // Abstract before API 30
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(@NonNull String provider) {}

        @Override
        public void onProviderDisabled(@NonNull String provider) {}
    };

    public LegacyLocationProvider(Context context, LocationCallback callback) {
        super(context, callback);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start() {
        if (!permitted()) return;
        Location newest = null;
        // getProviders(true) lists only enabled providers; with none, no updates are requested and
        // no fix is given.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // getTime is UTC milliseconds: a gps fix at 1000 and a network fix at 5000 keep the
            // network one.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            // Requests updates at most every 10 seconds, with no minimum distance, delivered on
            // the main thread.
            locationManager.requestLocationUpdates(provider, intervalMillis, 0, listener, Looper.getMainLooper());
        }
        if (newest != null) callback.onLocation(newest);
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(listener);
    }
}

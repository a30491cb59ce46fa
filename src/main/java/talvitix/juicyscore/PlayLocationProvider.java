/*
 * Implements LocationProvider on the fused location client. Once permitted, start asks for the
 * cached fix and for balanced-power updates, both delivered to the shared callback. stop removes
 * the update listener.
 */
package talvitix.juicyscore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;

/** Over play-services' fused location: its last known fix, then its updates. */
public class PlayLocationProvider extends LocationProvider {

    private final FusedLocationProviderClient client;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationChanged(location);
        }
    };

    public PlayLocationProvider(Context context, LocationCallback callback) {
        super(context, callback);
        client = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start() {
        if (!permitted()) return;
        // The cached fix arrives later through a Task, so onLocation can come after the first
        // onLocationChanged. A null result, meaning no fix is known, is dropped.
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) callback.onLocation(location);
            }
        });
        // Requests updates every 10 seconds, delivered on the main thread's looper.
        client.requestLocationUpdates(
                new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalMillis).build(),
                listener, Looper.getMainLooper());
    }

    @Override
    public void stop() {
        client.removeLocationUpdates(listener);
    }
}

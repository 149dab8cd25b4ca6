// Stand-in for Google Play services (not on these machines): a Robolectric shadow (registered in
// src/test/resources/robolectric.properties) of LocationServices.FusedLocationApi's class in play-services-location
// 17.0.0. It answers from the phone's own location service, Android's LocationManager.
package playservices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq")
public class ShadowFusedLocationApi {

    /** Android's location service refuses an app without location permission; Play services then answers null. */
    private static boolean allowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest of the phone's last known locations, or null when it has none. */
    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        Context context = ((PlayServicesClient) client).context;
        if (!allowed(context)) return null;
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        return last;
    }

    /** The listener gets each location the phone's GPS reports, on the main thread. */
    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                           LocationListener listener) {
        PlayServicesClient c = (PlayServicesClient) client;
        if (allowed(c.context)) {
            android.location.LocationListener updates = listener::onLocationChanged;
            c.listeners.put(listener, updates);
            // Only the request's interval is used: its priority and fastest interval are ignored
            // and only GPS is asked, where the fused provider also draws on network locations.
            // Null is returned where Play services returns a PendingResult.
            c.context.getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0, updates, Looper.getMainLooper());
        }
        return null;
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        PlayServicesClient c = (PlayServicesClient) client;
        android.location.LocationListener updates = c.listeners.remove(listener);
        if (updates != null) c.context.getSystemService(LocationManager.class).removeUpdates(updates);
        return null;
    }
}

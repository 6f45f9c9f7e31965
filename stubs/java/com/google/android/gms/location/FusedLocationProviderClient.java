// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): answers
// from the platform's LocationManager, whose location the host sets. Only the members that the app
// calls; the tasks are the real play-services-tasks ones.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any enabled provider knows, or null when none knows one. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** The car's current location: what its providers know now, whatever the priority. */
    public Task<Location> getCurrentLocation(int priority, @Nullable CancellationToken cancellationToken) {
        // Priority and token are ignored and no fresh fix is sought, unlike Play services, which
        // obtains a new location.
        return getLastLocation();
    }
}

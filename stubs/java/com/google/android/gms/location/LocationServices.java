// Stand-in for Google Play services' LocationServices (play-services-location): the fused location
// provider needs Google Play services, a host program that is not on this machine. Only the member
// that the app calls.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

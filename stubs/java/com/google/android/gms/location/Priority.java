// Stand-in for Google Play services' Priority (play-services-location): only the value the app reads.
package com.google.android.gms.location;

public final class Priority {
    private Priority() {}

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
}

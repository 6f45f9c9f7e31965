// Stand-in for androidx.core's LocationListenerCompat (androidx.core 1.7.0 and newer), which the car app
// library (androidx.car.app:app 1.4.0-rc02 and 1.7.0 alike) reads and androidx.core 1.6.0, the newest
// whose resources link here, lacks. Its caller (AppManager) implements it with a lambda and hands it to
// LocationManager as a LocationListener, so it is a LocationListener with one method to implement.
package androidx.core.location;

import android.location.LocationListener;

/**
 * Empty here, while the androidx interface adds default no-op callbacks.
 */
public interface LocationListenerCompat extends LocationListener {
}

// Stand-in for Mapbox Navigation SDK 2's navigation options (not served).
package com.mapbox.navigation.base.options

import android.content.Context
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.navigation.base.formatter.DistanceFormatterOptions

class NavigationOptions private constructor(
    val applicationContext: Context,
    val accessToken: String?,
    /** null: no location engine, so the trip session gets no locations (no device here). */
    val locationEngine: LocationEngine?,
    val distanceFormatterOptions: DistanceFormatterOptions
) {
    class Builder(context: Context) {
        private val context = context.applicationContext
        private var accessToken: String? = null
        /**
         * Stays null unless set here, while the SDK's builder defaults to the platform's best
         * available location engine.
         */
        private var locationEngine: LocationEngine? = null

        fun accessToken(accessToken: String?) = apply { this.accessToken = accessToken }
        fun locationEngine(locationEngine: LocationEngine) = apply { this.locationEngine = locationEngine }
        fun build() = NavigationOptions(context, accessToken, locationEngine,
            DistanceFormatterOptions(context.resources.configuration.locales[0]))
    }
}

// Stand-in for Mapbox Navigation SDK 2's distance formatter (not served): metric, "350 m" or "1.2 km".
package com.mapbox.navigation.core.formatter

import com.mapbox.navigation.base.formatter.DistanceFormatterOptions

class MapboxDistanceFormatter(val options: DistanceFormatterOptions) {
    /**
     * Only the locale of the options is used, so distances are always metric; the Mapbox formatter
     * also follows the options' unit type.
     */
    fun formatDistance(distance: Double): String =
        if (distance < 1000) "${Math.round(distance / 10) * 10} m"
        else String.format(options.locale, "%.1f km", distance / 1000)
}

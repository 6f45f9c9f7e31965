// Stand-in for Mapbox Navigation SDK 2's time format choices (not served).
package com.mapbox.navigation.base

object TimeFormat {
    const val NONE_SPECIFIED = -1
}

// Stand-in for Mapbox Navigation SDK 2's speed limit model (not served).
package com.mapbox.navigation.ui.speedlimit.model

import android.content.Context

class SpeedLimitFormatter(context: Context) {
    fun format(speedKmph: Int): String = "$speedKmph"
}

class UpdateSpeedLimitValue(val speedKmph: Int, val speedLimitFormatter: SpeedLimitFormatter)

class UpdateSpeedLimitError(val errorMessage: String)

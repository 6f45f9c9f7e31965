// Stand-in for Mapbox Navigation SDK 2's speed limit API (not served).
package com.mapbox.navigation.ui.speedlimit.api

import com.mapbox.bindgen.Expected
import com.mapbox.navigation.base.speed.model.SpeedLimit
import com.mapbox.navigation.ui.speedlimit.model.SpeedLimitFormatter
import com.mapbox.navigation.ui.speedlimit.model.UpdateSpeedLimitError
import com.mapbox.navigation.ui.speedlimit.model.UpdateSpeedLimitValue

class MapboxSpeedLimitApi(private val formatter: SpeedLimitFormatter) {
    /**
     * The value lacks the real one's speed unit and sign format.
     */
    fun updateSpeedLimit(speedLimit: SpeedLimit?): Expected<UpdateSpeedLimitError, UpdateSpeedLimitValue> {
        val kmph = speedLimit?.speedKmph ?: return Expected.error(UpdateSpeedLimitError("no speed limit"))
        return Expected.value(UpdateSpeedLimitValue(kmph, formatter))
    }
}

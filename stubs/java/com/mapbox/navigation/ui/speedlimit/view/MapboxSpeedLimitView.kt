// Stand-in for Mapbox Navigation SDK 2's speed limit view (not served): a text with the limit last given.
package com.mapbox.navigation.ui.speedlimit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.mapbox.bindgen.Expected
import com.mapbox.navigation.ui.speedlimit.model.UpdateSpeedLimitError
import com.mapbox.navigation.ui.speedlimit.model.UpdateSpeedLimitValue

class MapboxSpeedLimitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun render(expected: Expected<UpdateSpeedLimitError, UpdateSpeedLimitValue>) {
        text = expected.value?.let { it.speedLimitFormatter.format(it.speedKmph) } ?: ""
    }
}

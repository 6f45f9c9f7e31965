// Stand-in for Mapbox Navigation SDK 2's maneuver view (not served): its children come from
// stubs/res/layout/mapbox_maneuver_layout.xml; it shows the first maneuver it was last given.
package com.mapbox.navigation.ui.maneuver.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.mapbox.bindgen.Expected
import com.mapbox.navigation.ui.maneuver.model.Maneuver
import com.mapbox.navigation.ui.maneuver.model.ManeuverError
import com.sii.asf.R

class MapboxManeuverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var upcomingManeuverRenderingEnabled = true
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.mapbox_maneuver_layout, this, true)
    }

    /**
     * Only stores the flag here; the Mapbox view shows or hides its upcoming maneuvers list with
     * it.
     */
    fun setUpcomingManeuverRenderingEnabled(enabled: Boolean) {
        upcomingManeuverRenderingEnabled = enabled
    }

    fun renderManeuvers(maneuvers: Expected<ManeuverError, List<Maneuver>>) {
        val maneuver = maneuvers.value?.firstOrNull() ?: return
        requireViewById<TextView>(R.id.primaryManeuverText).text = maneuver.primaryText
        requireViewById<TextView>(R.id.stepDistance).text = maneuver.stepDistance
    }
}

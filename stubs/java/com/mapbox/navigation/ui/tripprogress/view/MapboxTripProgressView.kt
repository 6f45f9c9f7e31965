// Stand-in for Mapbox Navigation SDK 2's trip progress view (not served): its children come from
// stubs/res/layout/mapbox_trip_progress_layout.xml and show the update last given.
package com.mapbox.navigation.ui.tripprogress.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.mapbox.navigation.ui.tripprogress.model.TripProgressUpdateValue
import com.sii.asf.R

class MapboxTripProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.mapbox_trip_progress_layout, this, true)
    }

    fun render(update: TripProgressUpdateValue) {
        requireViewById<TextView>(R.id.estimatedTimeToArriveText).text = update.formatter.getEstimatedTimeToArrival(update)
        requireViewById<TextView>(R.id.distanceRemainingText).text = update.formatter.getDistanceRemaining(update)
        requireViewById<TextView>(R.id.timeRemainingText).text = update.formatter.getTimeRemaining(update)
    }
}

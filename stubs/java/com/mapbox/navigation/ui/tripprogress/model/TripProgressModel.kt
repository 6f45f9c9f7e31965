// Stand-in for Mapbox Navigation SDK 2's trip progress formatters (not served): metric distance, "1 h 05 min"
// or "12 min", arrival time as the locale's short time.
package com.mapbox.navigation.ui.tripprogress.model

import android.content.Context
import android.text.format.DateFormat
import com.mapbox.navigation.base.formatter.DistanceFormatterOptions
import com.mapbox.navigation.core.formatter.MapboxDistanceFormatter
import java.util.Date

class TripProgressUpdateValue(
    val distanceRemaining: Double,
    val currentLegTimeRemaining: Double,
    val estimatedTimeToArrival: Long,
    val percentRouteTraveled: Double,
    val formatter: TripProgressUpdateFormatter
)

class DistanceRemainingFormatter(options: DistanceFormatterOptions) {
    private val formatter = MapboxDistanceFormatter(options)
    fun format(distanceRemaining: Double): String = formatter.formatDistance(distanceRemaining)
}

class TimeRemainingFormatter(context: Context) {
    fun format(seconds: Double): String {
        val minutes = Math.round(seconds / 60)
        return if (minutes >= 60) String.format("%d h %02d min", minutes / 60, minutes % 60) else "$minutes min"
    }
}

class PercentDistanceTraveledFormatter {
    fun format(percent: Double): String = "${Math.round(percent)}%"
}

class EstimatedTimeToArrivalFormatter(private val context: Context, val timeFormat: Int) {
    /**
     * timeFormat is ignored and the device's time format is used; Mapbox uses it to force 12- or
     * 24-hour time.
     */
    fun format(arrivalMillis: Long): String = DateFormat.getTimeFormat(context).format(Date(arrivalMillis))
}

class TripProgressUpdateFormatter private constructor(
    private val distance: DistanceRemainingFormatter,
    private val time: TimeRemainingFormatter,
    private val percent: PercentDistanceTraveledFormatter,
    private val arrival: EstimatedTimeToArrivalFormatter
) {
    fun getDistanceRemaining(update: TripProgressUpdateValue) = distance.format(update.distanceRemaining)
    fun getTimeRemaining(update: TripProgressUpdateValue) = time.format(update.currentLegTimeRemaining)
    fun getPercentRouteTraveled(update: TripProgressUpdateValue) = percent.format(update.percentRouteTraveled)
    fun getEstimatedTimeToArrival(update: TripProgressUpdateValue) = arrival.format(update.estimatedTimeToArrival)

    class Builder(private val context: Context) {
        private var distance: DistanceRemainingFormatter? = null
        private var time: TimeRemainingFormatter? = null
        private var percent: PercentDistanceTraveledFormatter? = null
        private var arrival: EstimatedTimeToArrivalFormatter? = null
        fun distanceRemainingFormatter(formatter: DistanceRemainingFormatter) = apply { distance = formatter }
        fun timeRemainingFormatter(formatter: TimeRemainingFormatter) = apply { time = formatter }
        fun percentRouteTraveledFormatter(formatter: PercentDistanceTraveledFormatter) = apply { percent = formatter }
        fun estimatedTimeToArrivalFormatter(formatter: EstimatedTimeToArrivalFormatter) = apply { arrival = formatter }
        // Throws NullPointerException if any formatter was not set; the Mapbox builder falls back
        // to default formatters.
        fun build() = TripProgressUpdateFormatter(distance!!, time!!, percent!!, arrival!!)
    }
}

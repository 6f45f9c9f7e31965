/*
 * Shared Mapbox constants and helpers for the map screens. They turn off telemetry, pick an icon
 * size from screen density and register marker bitmaps on a Style. addStaticImages loads one fixed
 * image per marker type, keyed by the string form of that MarkerType. addImage and removeImage add
 * and drop per-marker images by id. The MARKER_ keys give producers and readers of marker
 * properties one shared spelling.
 */
package com.gardavio.autoroutes.ulys.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import com.mapbox.android.telemetry.TelemetryEnabler
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.Style
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.mapbox.flatmap.model.MarkerType

object MapboxUtils {

    const val SMALL_MAP_HEIGHT_MAX = 340

    const val MARKER_ID = "MARKER_ID"
    const val MARKER_TITLE = "MARKER_TITLE"
    const val MARKER_SUBTITLE = "MARKER_SUBTITLE"
    const val MARKER_ICON_URL = "MARKER_ICON_URL"
    const val MARKER_SELECTED = "MARKER_SELECTED"
    const val MARKER_INTERACTIVE = "MARKER_INTERACTIVE"

    /**
     * Icon scale factors: a selected marker at 0.55 draws about 1.4 times the default 0.40, and a
     * small one at 0.25 draws about 0.6 times.
     */
    const val MARKER_SIZE_DEFAULT = 0.40f
    const val MARKER_SIZE_SMALL = 0.25f
    const val MARKER_SIZE_SELECTED = 0.55f

    @JvmStatic
    fun disableTelemetry() {
        // The setting is switched off first. The live telemetry object is told to stop sending
        // only if Mapbox has created one, since getTelemetry can return null.
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED)
        if (Mapbox.getTelemetry() != null) {
            Mapbox.getTelemetry()!!.setUserTelemetryRequestState(false)
        }
    }

    @JvmStatic
    fun getIconSize(context: Context): Int {
        // Only exact bucket values match. An in-between density such as 420 dpi falls to else and
        // gets 282, the same as xxhdpi.
        return when (context.resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> 124
            DisplayMetrics.DENSITY_MEDIUM -> 134
            DisplayMetrics.DENSITY_HIGH -> 171
            DisplayMetrics.DENSITY_XHIGH -> 208
            DisplayMetrics.DENSITY_XXHIGH -> 282
            DisplayMetrics.DENSITY_XXXHIGH -> 356
            else -> 282
        }
    }

    @JvmStatic
    fun addStaticImages(context: Context, style: Style) {
        // Each recommended variant has its own drawable, so the plain and recommended markers of
        // one area kind can look different.
        style.addImage(
                MarkerType.SERVICE_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_de_service)
        )

        style.addImage(
                MarkerType.REST_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_de_repos)
        )

        style.addImage(
                MarkerType.OFF_HIGHWAYS_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_hors_autoroutes)
        )

        style.addImage(
                MarkerType.RECOMMENDED_SERVICE_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_de_service_recommande)
        )

        style.addImage(
                MarkerType.RECOMMENDED_REST_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_de_repos_recommande)
        )

        style.addImage(
                MarkerType.RECOMMENDED_OFFHIGHWAYS_AREA.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_aire_hors_autoroutes_recommande)
        )

        style.addImage(
                MarkerType.ORIGIN.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.origine)
        )

        style.addImage(
                MarkerType.DESTINATION.toString(),
                BitmapFactory.decodeResource(context.resources, R.drawable.destination)
        )
    }

    @JvmStatic
    fun addImage(style: Style, marker_id: String, bitmap: Bitmap) {
        style.addImage(marker_id, bitmap)
    }

    @JvmStatic
    fun removeImage(style: Style, markerId: String?) {
        // markerId is nullable in the signature, but the !! throws NullPointerException on null,
        // so callers must always pass an id.
        style.removeImage(markerId!!)
    }
}

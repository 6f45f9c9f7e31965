// Stand-in for Mapbox Maps SDK 10's Style (not served; its renderer is native): keeps images, sources and layers
// by id, as they were last given.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(val styleURI: String) {
    val images = linkedMapOf<String, Bitmap>()
    val sources = linkedMapOf<String, Source>()
    val layers = mutableListOf<Layer>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /**
     * sdf is ignored here; the SDK uses it to draw the image as a signed-distance field that icon
     * colors can tint.
     */
    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = bitmap
    }
}

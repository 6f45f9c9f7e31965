// Stand-in for Mapbox Navigation SDK 2's camera buttons (not served): plain buttons with a word on them.
package com.mapbox.navigation.ui.maps.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MapboxRecenterButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    init { text = "Recenter" }
}

class MapboxRouteOverviewButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    init { text = "Overview" }
}

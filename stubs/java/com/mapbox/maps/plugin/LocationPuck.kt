// Stand-in for Mapbox Maps SDK 10's location puck (not served): kept as given.
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

abstract class LocationPuck

class LocationPuck2D(val bearingImage: Drawable? = null) : LocationPuck()

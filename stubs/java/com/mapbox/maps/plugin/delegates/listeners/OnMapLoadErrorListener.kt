// Stand-in for Mapbox Maps SDK 10's map load error listener (not served).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData

fun interface OnMapLoadErrorListener {
    fun onMapLoadError(eventData: MapLoadingErrorEventData)
}

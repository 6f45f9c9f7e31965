// Stand-in for Mapbox Maps SDK 10's map loading error data (not served).
package com.mapbox.maps.extension.observable.eventdata

class MapLoadingErrorEventData(val message: String)

// Stand-in for Mapbox Navigation SDK 2's maneuver model (not served).
package com.mapbox.navigation.ui.maneuver.model

class Maneuver(val primaryText: String, val stepDistance: String)

class ManeuverError(val errorMessage: String)

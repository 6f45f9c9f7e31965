// Stand-in for Mapbox Navigation SDK 2's speed limit (not served).
package com.mapbox.navigation.base.speed.model

class SpeedLimit(val speedKmph: Int?)

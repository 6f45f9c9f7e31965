// Stand-in for Mapbox Navigation SDK 2's replay events (not served): a location at a time, in seconds.
package com.mapbox.navigation.core.replay.history

interface ReplayEventBase {
    val eventTimestamp: Double
}

class ReplayEventUpdateLocation(
    override val eventTimestamp: Double,
    val latitude: Double,
    val longitude: Double,
    val speed: Double,
    val bearing: Double
) : ReplayEventBase

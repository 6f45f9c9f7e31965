/*
 * Navigation settings holding nullable origin and destination points plus a simulating flag; it is
 * Serializable, which requires GeoPosition to be Serializable too.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class NavigationConfig (
        @SerializedName("origin")
        var origin: GeoPosition?,
        @SerializedName("destination")
        var destination: GeoPosition?,
        @SerializedName("simulating")
        var simulating: Boolean
) : Serializable

/*
 * Lists the kinds of marker, each carrying the camel-case text that toString returns in place of
 * the constant's name.
 */
package com.gardavio.autoroutes.ulys.mapbox.flatmap.model

enum class MarkerType(var area: String) {
    RECOMMENDED_SERVICE_AREA("recommendedServiceArea"),
    RECOMMENDED_REST_AREA("recommendedRestArea"),
    RECOMMENDED_OFFHIGHWAYS_AREA("recommendedOffHighwaysArea"),
    SERVICE_AREA("serviceArea"),
    REST_AREA("restArea"),
    OFF_HIGHWAYS_AREA("offHighwaysArea"),
    ORIGIN("origin"),
    DESTINATION("destination");

    /**
     * Returns area, so SERVICE_AREA prints as serviceArea.
     */
    override fun toString(): String {
        return area
    }
}

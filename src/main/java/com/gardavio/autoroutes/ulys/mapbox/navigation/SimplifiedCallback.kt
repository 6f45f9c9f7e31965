package com.gardavio.autoroutes.ulys.mapbox.navigation

import com.mapbox.api.directions.v5.models.DirectionsResponse
import j.a.a
import retrofit2.b
import retrofit2.d_2

/**
 * Subclasses inherit this failure handling and supply the remaining callback members.
 */
abstract class SimplifiedCallback : d_2<DirectionsResponse> {

    override fun onFailure(call: b<DirectionsResponse>, throwable: Throwable) {
        a.a(throwable)
    }
}

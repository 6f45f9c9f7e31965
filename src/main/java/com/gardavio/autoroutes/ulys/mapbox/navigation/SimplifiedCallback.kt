/*
 * Base Retrofit callback for Directions responses: subclasses supply onResponse, while any failure
 * is only logged at verbose level and goes no further.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation

import com.mapbox.api.directions.v5.models.DirectionsResponse
import retrofit2.Call
import retrofit2.Callback
import timber.log.Timber

abstract class SimplifiedCallback : Callback<DirectionsResponse> {

    override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
        Timber.v(throwable)
    }
}

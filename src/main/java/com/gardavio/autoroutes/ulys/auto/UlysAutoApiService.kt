package com.gardavio.autoroutes.ulys.auto

import java.io.EOFException
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each call blocks the calling thread until the response arrives. It returns the body as a JSON
 * string, or null when the status is not 2xx.
 */
class UlysAutoApiService {

    private val client: OkHttpClient

    init {
        val okClientBuilder = OkHttpClient.Builder()
        // Connect, write and read each time out after one second. A timeout reaches the caller as
        // an exception, not as null.
        okClientBuilder.connectTimeout(1, TimeUnit.SECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
        client = okClientBuilder.build()
    }

    @Throws(EOFException::class, MalformedURLException::class)
    private fun getPOI(poiType: String, bearing: Float, latidudeCenter: Double, longitudeCenter: Double): String? {
        // The API expects the bearing in radians, between -PI and PI.
        val bearingRad = (Math.PI/180) * bearing
        // Converts to the range (-PI, PI]. For example, 270° gives 4.712 rad, which is above PI,
        // so it becomes -1.571 and is sent as "-1.57". Exactly 180° stays 3.14.
        val bearingRadConverted = if (bearingRad > Math.PI) { bearingRad - (Math.PI * 2) } else { bearingRad }
        // Locale.US forces a dot as the decimal separator. A French locale would write "1,57" into
        // the path.
        val formattedBearing = String.format(Locale.US, "%.2f", bearingRadConverted)
        return getRequest(
            "${baseUrl}/around/${latidudeCenter}/${longitudeCenter}/${formattedBearing}/${UlysAutoScreen.maxListSize}/${poiType}"
        )
    }

    @Throws(EOFException::class, MalformedURLException::class)
    private fun getPOIDetail(poiType: String, id: String): String? {
        return getRequest("${baseUrl}/${poiType}/${id}")
    }

    @Throws(EOFException::class, MalformedURLException::class)
    private fun getPOIDetail(poiType: String, id: String, layerId: String): String? {
        // In this path layerId comes before id, the reverse of the parameter order.
        return getRequest("${baseUrl}/${poiType}/${layerId}/${id}")
    }


    @Throws(EOFException::class, MalformedURLException::class)
    private fun getRequest(sUrl: String): String? {
        try {
            // A malformed URL throws MalformedURLException before any request is sent.
            val url = URL(sUrl)
            val request = Request.Builder()
                .url(url.toString())
                .addHeader("x-api-version", "1")
                .build()

            val response = client.newCall(request).execute()

            // The body is read only on 2xx. Every other status closes the response and returns null
            // without reading it.
            return if (response.code in 200..299) {
                response.body?.string()
            } else {
                response.close()
                null
            }

        } catch (e: Error) {
            // Only Error is caught here. Exceptions such as timeouts propagate to the caller.
            print("Error when executing get request: "+ e.localizedMessage)
        }
        return null
    }


    /**
     * Api call to get the area infos.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getAreaDetail(id: String): String? {
        return getPOIDetail("area", id)
    }

    /**
     * Api call to get the list of areas around given coordinates.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getAreas(latidudeCenter: Double, longitudeCenter: Double, bearing: Float): String? {
        return getPOI("areas", bearing, latidudeCenter, longitudeCenter)
    }

    /**
     * Api call to get the charging detail infos.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getChargingDetail(id: String): String? {
        return getPOIDetail("charging", id)
    }

    /**
     * Api call to get the list of charging around given coordinates.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getChargings(latidudeCenter: Double, longitudeCenter: Double, bearing: Float): String? {
        return getPOI("chargings", bearing, latidudeCenter, longitudeCenter)
    }

    /**
     * Api call to get parking detail infos.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getParkingDetail(id: String, layerId: String): String? {
        return getPOIDetail("parking", id, layerId)
    }

    /**
     * Api call to get the list of parking around given coordinates.
     * @return JSON string
     */
    @Throws(EOFException::class, MalformedURLException::class)
    fun getParkings(latidudeCenter: Double, longitudeCenter: Double, bearing: Float): String? {
        return getPOI("parkings", bearing, latidudeCenter, longitudeCenter)
    }

    companion object {
        /**
         * Where the POI API is: the one setting of this service. Runs and tests point it at a
         * server on this machine.
         */
        @JvmStatic
        var baseUrl = "https://api-ulys-appulys.vinci-autoroutes.com/api/car"
    }
}

/*
 * Gson model holding a nullable list of rectangles under the JSON key nodes.
 */
package com.gardavio.autoroutes.ulys.mapbox.navigation.model

import com.google.gson.annotations.SerializedName

data class HtmlDom(
        @SerializedName("nodes")
        var nodes: List<HtmlRect>?,
)

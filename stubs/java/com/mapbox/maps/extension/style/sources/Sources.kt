// Stand-in for Mapbox Maps SDK 10's style sources (not served): a style keeps its sources by id.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

abstract class Source(val sourceId: String)

fun Style.addSource(source: Source) {
    /**
     * A source whose id is already present replaces the old one here; the SDK rejects a second
     * source with the same id.
     */
    sources[source.sourceId] = source
}

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = sources[sourceId] as? T

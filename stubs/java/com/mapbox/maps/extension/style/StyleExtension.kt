// Stand-in for Mapbox Maps SDK 10's style DSL (not served): a style is its URI.
package com.mapbox.maps.extension.style

interface StyleContract {
    interface StyleExtension {
        val styleUri: String
    }
}

class StyleExtensionImpl(override val styleUri: String) : StyleContract.StyleExtension {
    class Builder
}

fun style(styleUri: String, block: StyleExtensionImpl.Builder.() -> Unit): StyleContract.StyleExtension {
    StyleExtensionImpl.Builder().block()
    return StyleExtensionImpl(styleUri)
}

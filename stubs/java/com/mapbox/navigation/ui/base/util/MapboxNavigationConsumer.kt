// Stand-in for Mapbox Navigation SDK 2's result consumer (not served).
package com.mapbox.navigation.ui.base.util

fun interface MapboxNavigationConsumer<T> {
    fun accept(value: T)
}

// Stand-in for Mapbox's bindgen Expected (not served): a value or an error, as the navigation stand-ins answer.
package com.mapbox.bindgen

class Expected<E, V> private constructor(val error: E?, val value: V?) {
    fun <R> fold(onError: (E) -> R, onValue: (V) -> R): R = if (error != null) onError(error) else onValue(value!!)

    companion object {
        fun <E, V> value(value: V): Expected<E, V> = Expected(null, value)
        fun <E, V> error(error: E): Expected<E, V> = Expected(error, null)
    }
}

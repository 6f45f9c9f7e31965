/*
 * Connection states of a Peripheral; toString gives the lowercase name.
 */
package com.dorlera.badge.bluetooth

enum class PeripheralState(private val state: String) {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected");

    override fun toString(): String {
        return state
    }
}

/*
 * Event codes carried by EVENT frames after the header; parse returns null for an unknown code,
 * and decodeEvent turns that into an error.
 */
package com.dorlera.badge.bluetooth

internal enum class ProtocolEvent(val value: Byte) {
    TIME_OUT(0x0),

    TRANSACTION(0x1),;

    companion object {
        fun parse(value: Byte): ProtocolEvent? {
            ProtocolEvent.values().forEach {
                if (it.value == value) {
                    return it
                }
            }

            return null
        }
    }
}

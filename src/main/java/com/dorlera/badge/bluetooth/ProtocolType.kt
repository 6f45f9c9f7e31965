/*
 * Maps protocol type bytes to named entries.
 */
package com.dorlera.badge.bluetooth

enum class ProtocolType(val value: Byte) {
    DORA(0x20),
    TIME_DORA(0x21),
    EVENT(0x24),
    BLE(0x30),
    ;

    companion object {
        /**
         * Linear search over the entries; an unlisted byte such as 0x22 yields null rather than
         * throwing.
         */
        fun parse(value: Byte) = ProtocolType.values().firstOrNull { it.value == value }
    }
}

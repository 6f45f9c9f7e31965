/*
 * Bluetooth availability states whose toString returns a fixed camel-case string such as poweredOn
 * instead of the enum name.
 */
package com.dorlera.badge.bluetooth

enum class StatusBluetooth(private val state: String) {
    POWERED_ON("poweredOn"),
    POWERED_OFF("poweredOff"),
    UNAUTHORIZED_BLUETOOTH("unauthorizedBluetooth"),
    UNAUTHORIZED_LOCATION("unauthorizedLocation"),
    ;

    override fun toString() = state
}

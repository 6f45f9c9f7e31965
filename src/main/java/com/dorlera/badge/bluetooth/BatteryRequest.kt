/*
 * A request with no payload; accept double-dispatches it to the visitor's BatteryRequest overload.
 */
package com.dorlera.badge.bluetooth

/**
 * Has no fields; ProtocolEncoder sends it as the BLE BATTERY command.
 */
class BatteryRequest : ProtocolRequest {
    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)
}

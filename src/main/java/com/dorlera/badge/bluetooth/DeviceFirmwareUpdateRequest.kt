/*
 * Request without fields asking for DFU mode, dispatched through the outbound visitor like the
 * other requests.
 */
package com.dorlera.badge.bluetooth

class DeviceFirmwareUpdateRequest() : ProtocolRequest {
        override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

        override fun toString(): String {
                return "DFU mode"
        }
}

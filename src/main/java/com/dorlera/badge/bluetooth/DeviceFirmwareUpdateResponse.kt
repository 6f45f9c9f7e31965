/*
 * Reply to the DFU request holding one status byte; toString prints it signed, so 0xE1 shows as
 * -31.
 */
package com.dorlera.badge.bluetooth

class DeviceFirmwareUpdateResponse(val code: Byte) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)
    override fun toString(): String {
        return "DFU, code: $code"
    }
}

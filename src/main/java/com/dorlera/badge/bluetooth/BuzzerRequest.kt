/*
 * Describes a buzzer request carrying a byte pattern, which it hands to the outbound visitor. The
 * companion holds three shared, fixed eight-byte patterns.
 */
package com.dorlera.badge.bluetooth

class BuzzerRequest(val frequency: List<Byte>) : ProtocolRequest {

    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

    override fun toString(): String {
        // Prints the pattern as uppercase hex, two characters per byte.
        return "Buzz ${frequency.toHexString()}"
    }

    companion object {
        val ok = BuzzerRequest(bufferOf(0x74, 0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00))
        val nok = BuzzerRequest(bufferOf(0x74, 0x00, 0x74, 0x00, 0x74, 0x00, 0x74, 0x00))
        val co = BuzzerRequest(bufferOf(0x74, 0x74, 0x74, 0x00, 0x00, 0x74, 0x74, 0x74))
    }
}

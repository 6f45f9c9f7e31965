/*
 * Empty buzzer acknowledgement that routes itself to the matching overload of an inbound visitor.
 */
package com.dorlera.badge.bluetooth

class BuzzerResponse() : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Buzz"
    }
}

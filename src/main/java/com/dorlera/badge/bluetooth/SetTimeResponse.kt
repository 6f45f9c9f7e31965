/*
 * Reply to the time-setting request, holding one status code byte that is printed in decimal.
 */
package com.dorlera.badge.bluetooth

class SetTimeResponse(val code: Byte) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Set UTC TIME_DORA, code: ${code.toInt()}"
    }
}

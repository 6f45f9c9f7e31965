/*
 * Response holding a nonce, group id and serial number, dispatched to a ProtocolInVisitor through
 * accept.
 */
package com.dorlera.badge.bluetooth

class OpenSessionResponse(val nonce: List<Byte>, val groupId: Short, val serialNr: Int) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) {
        visitor.visit(this)
    }

    override fun toString(): String {
        return "Nonce: ${nonce.toHexString()}, group: $groupId, serial: 0x$serialNr"
    }
}

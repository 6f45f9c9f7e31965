/*
 * Requests attributes of one element with exactly 8 credential bytes, checked at construction;
 * accept dispatches to ProtocolOutVisitor.
 */
package com.dorlera.badge.bluetooth

class GetRequest(val elementId: Byte, val attributIds: List<Byte>, val accessCredentials: List<Byte>) : ProtocolRequest {
    init {
        require(accessCredentials.size == 8) {
            "Access credentials must be 8 bytes"
        }
    }

    override fun accept(visitor: ProtocolOutVisitor) {
        visitor.visit(this)
    }

    override fun toString(): String {
        return "$elementId : $attributIds"
    }
}

/*
 * Reply without fields confirming a closed session, dispatched to an inbound visitor and printed
 * as fixed text.
 */
package com.dorlera.badge.bluetooth

class CloseSessionResponse() : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)
    override fun toString(): String {
        return "Session closed"
    }
}

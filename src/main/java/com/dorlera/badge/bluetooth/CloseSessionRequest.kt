/*
 * Request without fields that closes a session, dispatched to the matching overload of an outbound
 * visitor.
 */
package com.dorlera.badge.bluetooth

class CloseSessionRequest() : ProtocolRequest {
    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)
}

/*
 * Request carrying one timer byte, dispatched to ProtocolOutVisitor.
 */
package com.dorlera.badge.bluetooth

class OpenSessionRequest(val timer: Byte) : ProtocolRequest {
    override fun accept(visitor: ProtocolOutVisitor) {
        visitor.visit(this)
    }
}

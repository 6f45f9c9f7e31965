/*
 * Request without a payload that asks the device for its next transaction record.
 */
package com.dorlera.badge.bluetooth

class TransactionRequest : ProtocolRequest {
    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Get Next Transaction"
    }
}

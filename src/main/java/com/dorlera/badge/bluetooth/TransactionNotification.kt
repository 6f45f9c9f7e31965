/*
 * Incoming notification without a payload, dispatched to the in visitor like any other response.
 */
package com.dorlera.badge.bluetooth

class TransactionNotification : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Transaction notification"
    }
}

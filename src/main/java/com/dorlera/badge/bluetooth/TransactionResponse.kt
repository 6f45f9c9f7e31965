/*
 * Wraps one decoded transaction record, and its text is the record's own toString.
 */
package com.dorlera.badge.bluetooth

class TransactionResponse(val info: TransactionInfo) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return info.toString()
    }

}

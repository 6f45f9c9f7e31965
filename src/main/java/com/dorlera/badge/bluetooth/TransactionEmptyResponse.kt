/*
 * Reply signalling that the device has no further transaction records to return.
 */
package com.dorlera.badge.bluetooth

class TransactionEmptyResponse : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "no more data"
    }
}

/*
 * Reply to a filter policy request with one status byte, printed as signed decimal, such as -31
 * for 0xE1.
 */
package com.dorlera.badge.bluetooth

class FilterPolicyResponse(val code: Byte) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)
    override fun toString(): String {
        return "Filter Policy, code: $code"
    }
}

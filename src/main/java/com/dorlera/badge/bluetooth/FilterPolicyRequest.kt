/*
 * Request to switch the filter policy on or off, carried by one flag and dispatched to the
 * outbound visitor.
 */
package com.dorlera.badge.bluetooth

class FilterPolicyRequest(val enabled: Boolean) : ProtocolRequest {
    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Filter Policy, enabled:$enabled"
    }
}

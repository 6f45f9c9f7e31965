/*
 * Reply to a set, holding a list of attribute id bytes.
 */
package com.dorlera.badge.bluetooth

class SetResponse(val attributIds: List<Byte>) : ProtocolResponse {
 override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

 override fun toString() = "Set IDs: $attributIds"
}

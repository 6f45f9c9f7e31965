/*
 * Response holding a list of GetAttribute values, dispatched to a ProtocolInVisitor via accept.
 */
package com.dorlera.badge.bluetooth

class GetResponse(val attributes: List<GetAttribute>) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) {
        visitor.visit(this)
    }

    override fun toString(): String {
        return "Attribs: ${attributes.map { "$it, " }}"
    }

}

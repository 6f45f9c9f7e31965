/*
 * Reply holding the version text, which toString returns unchanged.
 */
package com.dorlera.badge.bluetooth

class VersionInfoResponse(val version: String) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
       return version
    }
}

package com.dorlera.badge.bluetooth

/**
 * Lets an outgoing package dispatch itself to the matching ProtocolOutVisitor overload.
 */
interface VisitableOutPackage {
    fun accept(visitor: ProtocolOutVisitor)
}

/*
 * Lets an incoming package dispatch itself to the matching ProtocolInVisitor overload.
 */
package com.dorlera.badge.bluetooth

interface VisitableInPackage {
    fun accept(visitor: ProtocolInVisitor)
}

/*
 * Holds one decoded battery reply and passes itself to the visitor's BatteryResponse overload;
 * toString lists all six fields on a single line.
 */
package com.dorlera.badge.bluetooth

/**
 * The short form (state only) carries temperature -100 and zero counters.
 */
class BatteryResponse(
    val state: Short,
    val temperature: Float,
    val cap: Int,
    val t1: Int,
    val t2: Int,
    val t3: Int
) : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Battery state: $state, temperature: $temperature, cap: $cap, t1: $t1, t2: $t2, t3: $t3"
    }
}

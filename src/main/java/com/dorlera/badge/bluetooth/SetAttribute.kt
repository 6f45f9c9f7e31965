/*
 * Pairs an attribute id with its raw value bytes, printed as a decimal id then the value via
 * toHexString.
 */
package com.dorlera.badge.bluetooth

data class SetAttribute(val id: Byte, val value: List<Byte>) {
    override fun toString(): String {
        return "${id.toInt()}, ${value.toHexString()}"
    }
}

/*
 * One badge attribute; data yields the container byte followed by the value bytes.
 */
package com.dorlera.badge.bluetooth

class GetAttribute(val id: Byte, val container: Byte, val value: List<Byte>) {
    override fun toString(): String {
        return "$id, $container, ${value.toHexString()}"
    }

    val data: List<Byte>
        get() = bufferOf(container) + value
}

/*
 * The frame header is 3 bytes, with a 16-bit payload length starting at offset 1.
 */
package com.dorlera.badge.bluetooth

object ProtocolHeader {

    const val length = 3

    const val lengthIndex = 1
}

/*
 * Builds a byte list from literal bytes, as used for fixed protocol buffers.
 */
package com.dorlera.badge.bluetooth

fun bufferOf(vararg elements: Byte): List<Byte> = elements.toList()

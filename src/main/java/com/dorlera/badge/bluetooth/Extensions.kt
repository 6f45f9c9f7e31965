/*
 * Byte and hex helpers shared by the protocol code, plus logging shortcuts and a Bluetooth manager
 * lookup. Multi-byte values are packed and unpacked big-endian by default, with a flag for
 * little-endian. Each byte is masked to its unsigned value before shifting.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log

private val hexLookup = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
fun List<Byte>.toHexString(): String {
    if (isEmpty()) {
        return ""
    }
    val chars = CharArray(2 * size)
    for (index in indices) {
        val i = this[index].toInt()
        // Masking after toInt drops the sign extension, so -1 gives "FF" and [0x0A, -1] gives
        // "0AFF".
        chars[index * 2] = hexLookup[(i and 0xF0) shr 4]
        chars[index * 2 + 1] = hexLookup[i and 0x0F]
    }
    return String(chars)
}

fun ByteArray.toHexString() = toList().toHexString()

fun String.toHexBytes(): List<Byte> {
    if (length % 2 != 0) {
        throw NumberFormatException("uneven hex string length")
    }

    return ArrayList<Byte>(length / 2).apply {
        for (index in 0 until length step 2) {
            // Each pair is parsed as unsigned and then truncated, so "FF" becomes -1. Non-hex
            // characters throw NumberFormatException, and an empty string yields an empty list.
            val byteValue = substring(index, index + 2).toInt(radix = 16).toByte()
            add(byteValue)
        }
    }
}

fun Any.loge(message: String, error: Throwable) {
    // Tags each entry with the simple name of the receiver's runtime class.
    Log.e(this::class.java.simpleName, message, error)
}

fun Any.loge(message: String) {
    Log.e(this::class.java.simpleName, message)
}

/**
 * The body lambda is only called inside debugPrint, and debugPrint is empty, so this message text
 * is never built.
 */
fun Any.logd(body: () -> String) {
    debugPrint {
        "${this::class.java.simpleName}: ${body()}"
    }
}

inline fun debugPrint(body: () -> String) {
    // debug logging is disabled
}

fun Context.getBluetoothManager(): BluetoothManager {
    return getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}

@Suppress("NOTHING_TO_INLINE")
inline fun getThreadId() = Thread.currentThread().id

/** Helper to convert integer to *signed* byte array */
fun Short.toArray(bigEndian: Boolean = true): List<Byte> {
    // Example: 0x1234 gives [0x12, 0x34], or [0x34, 0x12] with bigEndian false; -2 gives [0xFF,
    // 0xFE].
    val byte0 = (this.toInt().shr(8) and 0xFF).toByte()
    val byte1 = (this.toInt() and 0xFF).toByte()
    return if (bigEndian) listOf(byte0, byte1) else listOf(byte1, byte0)
}

/** Helper to convert integer to *signed* byte array */
fun Int.toArray(bigEndian: Boolean = true): List<Byte> {
    val byte0 = (this.shr(24) and 0xFF).toByte()
    val byte1 = (this.shr(16) and 0xFF).toByte()
    val byte2 = (this.shr(8) and 0xFF).toByte()
    val byte3 = (this and 0xFF).toByte()
    // 0x01020304 gives [1, 2, 3, 4] big-endian and [4, 3, 2, 1] otherwise.
    return if (bigEndian) listOf( byte0, byte1, byte2, byte3 ) else listOf( byte3, byte2, byte1, byte0 )
}

/** Helper to convert signed byte array to Short */
fun List<Byte>.toInt16(index: Int, bigEndian: Boolean = true): Short {
    val byte0 = this[index + 0].toInt()
    val byte1 = this[index + 1].toInt()
    // Reads index and index + 1, which must both exist. Big-endian [0xFF, 0xFE] gives 0xFFFE,
    // returned as -2.
    return (if (bigEndian)
        ((byte0 and 0xFF) shl 8) or (byte1 and 0xFF)
    else
        ((byte1 and 0xFF) shl 8) or (byte0 and 0xFF)).toShort()
}

/** Helper to convert signed byte array to Short */
fun ByteArray.toInt16(index: Int, bigEndian: Boolean = true): Short {
    val byte0 = this[index + 0].toInt()
    val byte1 = this[index + 1].toInt()
    return (if (bigEndian)
        ((byte0 and 0xFF) shl 8) or (byte1 and 0xFF)
    else
        ((byte1 and 0xFF) shl 8) or (byte0 and 0xFF)).toShort()
}

/** Helper to convert signed byte array to Int */
fun List<Byte>.toInt32(index: Int, bigEndian: Boolean = true): Int {
    val byte0 = this[index + 0].toInt()
    val byte1 = this[index + 1].toInt()
    val byte2 = this[index + 2].toInt()
    val byte3 = this[index + 3].toInt()
    // Big-endian [0, 0, 1, 0] reads as 256; little-endian, the same bytes read as 65536.
    return if (bigEndian)
        (((byte0 and 0xFF) shl 24)
                or ((byte1 and 0xFF) shl 16)
                or ((byte2 and 0xFF) shl 8)
                or (byte3 and 0xFF))
    else
        (((byte3 and 0xFF) shl 24)
                or ((byte2 and 0xFF) shl 16)
                or ((byte1 and 0xFF) shl 8)
                or (byte0 and 0xFF))
}

fun List<Byte>.toAsciiString(index: Int): String {
    // Decodes as UTF-8 from index to the end; an index equal to size gives an empty string.
    return String(this.toByteArray(), index, size - index, Charsets.UTF_8)
}

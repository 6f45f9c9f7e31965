/*
 * Transaction record kinds keyed by a code byte; parse returns the matching entry, or null for an
 * unlisted byte.
 */
package com.dorlera.badge.bluetooth

enum class TransactionType(val code: Byte) {
    /**
     * Codes are written as Int and narrowed with toByte because 0xC1 and up lie outside the signed
     * Byte range.
     */
    BST(0xC1.toByte()),
    GET_STAMPED(0xC2.toByte()),
    GET(0xC3.toByte()),
    SET(0xC4.toByte()),
    GET_INSTANCE(0xC5.toByte()),
    SET_MMI(0xC6.toByte()),
    ;

    companion object {
        fun parse(code: Byte) = values().firstOrNull { it.code == code }
    }
}

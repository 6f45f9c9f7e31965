/*
 * Common view of a decoded transaction record: its type and an optional timestamp.
 */
package com.dorlera.badge.bluetooth

import java.util.Date

interface TransactionInfo {
    val type: TransactionType
    val timestamp: Date?
}

/*
 * Request carrying a time value as an Int, plus a helper that turns seconds counted from
 * 2000-01-01 UTC into a Date.
 */
package com.dorlera.badge.bluetooth

import java.util.Date

class SetTimeRequest(val time: Int) : ProtocolRequest {
    companion object {
        /**
         * Widens to Long before adding and multiplying, so the millisecond value cannot overflow
         * Int; seconds 0 gives 2000-01-01 00:00 UTC.
         */
        fun fromUtcSeconds2000(seconds: Int): Date {
            // seconds since 2000-01-01 UTC (946684800 s after 1970) to millis
            return Date(1000 * (seconds.toLong() + 946684800L))
        }
    }

    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

    override fun toString(): String {
        return "Set UTC TIME_DORA: $time"
    }
}

/*
 * Incoming notice that no response arrived; throwError turns it into a ConnectException for
 * callers that must stop waiting.
 */
package com.dorlera.badge.bluetooth

class TimeoutNotification : ProtocolResponse {
    override fun accept(visitor: ProtocolInVisitor) = visitor.visit(this)

    /**
     * Declared as returning Nothing, so the compiler treats code after a call as unreachable.
     */
    fun throwError(): Nothing = throw ConnectException("Timeout : Failed to receive response")

    override fun toString(): String {
        return "Timeout notification"
    }
}

/*
 * Double-dispatch target for outgoing requests: a request's accept calls visit with itself, and
 * the compiler picks the overload matching that request's own type, so one visitor handles every
 * request kind without type checks.
 */
package com.dorlera.badge.bluetooth

interface ProtocolOutVisitor {
    fun visit(request: OpenSessionRequest)
    fun visit(request: CloseSessionRequest)
    fun visit(request: TransactionRequest)
    fun visit(request: GetRequest)
    fun visit(request: SetRequest)
    fun visit(request: BatteryRequest)
    fun visit(request: SetTimeRequest)
    fun visit(request: VersionInfoRequest)
    fun visit(request: FilterPolicyRequest)
    fun visit(request: BuzzerRequest)
    fun visit(request: DeviceFirmwareUpdateRequest)
}

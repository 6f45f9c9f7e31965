/*
 * Callback interface with one visit overload per decoded response or notification type, so a
 * handler can act on each concrete object that ProtocolDecoder returns without casting.
 */
package com.dorlera.badge.bluetooth

interface ProtocolInVisitor {
    fun visit(notification: TimeoutNotification)

    fun visit(notification: TransactionNotification)

    fun visit(response: OpenSessionResponse)
    fun visit(response: CloseSessionResponse)
    fun visit(response: GetResponse)
    fun visit(response: SetResponse)
    fun visit(response: BuzzerResponse)
    fun visit(response: BatteryResponse)
    fun visit(response: VersionInfoResponse)
    fun visit(response: DeviceFirmwareUpdateResponse)
    fun visit(response: TransactionResponse)
    fun visit(response: TransactionEmptyResponse)
    fun visit(response: FilterPolicyResponse)
    fun visit(response: SetTimeResponse)
}

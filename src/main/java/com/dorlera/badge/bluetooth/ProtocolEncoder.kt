/*
 * Builds outgoing frames as a ProtocolOutVisitor. encode creates a fresh encoder, lets the request
 * call back into the matching visit, and returns the buffer that visit set. Each visit replaces
 * buffer with one complete frame, so an encoder holds only the last request it saw. The helpers
 * nest, with dora and ble wrapping a command in the 3-byte header the decoder expects.
 */
package com.dorlera.badge.bluetooth

class ProtocolEncoder : ProtocolOutVisitor {
    companion object {
        fun encode(encodable: VisitableOutPackage): List<Byte> {
            val encoder = ProtocolEncoder()
            encodable.accept(encoder)
            return encoder.buffer
        }
    }

    private var buffer = bufferOf()

    /**
     * Prefixes one length byte, so sizes above 255 keep only their low 8 bits; 256 becomes 0.
     */
    internal fun lv(value: List<Byte>): List<Byte> {
        return bufferOf(
            value.size.toByte()
        ) + value
    }

    /**
     * Prefixes the number of entries, not their total byte count.
     */
    internal fun cv(values: List<List<Byte>>): List<Byte> {
        return bufferOf(
            values.size.toByte()
        ) + values.flatten()
    }

    internal fun tlv(type: Byte, value: List<Byte>): List<Byte> {
        return bufferOf(type) + lv(value)
    }

    /**
     * Adds no length byte, so the reader must already know the value size.
     */
    internal fun tv(type: Byte, value: List<Byte>): List<Byte> {
        return bufferOf(type) + value
    }

    /**
     * Writes the frame header as type, then the size high byte and low byte, matching
     * ProtocolHeader; a 5-byte value gives [type, 0x00, 0x05].
     */
    internal fun tlv(proto: ProtocolType, value: List<Byte>): List<Byte> {
        return bufferOf(
            proto.value, (value.size.shr(8)).toByte(), value.size.toByte()
        ) + value
    }

    /**
     * Wraps command, length byte and payload, so CLOSE_SESSION becomes [DORA type, 0x00, 0x02,
     * 0xA1, 0x00].
     */
    internal fun dora(
        command: ProtocolCommand, value: List<Byte> = emptyList()
    ): List<Byte> {
        return tlv(
            ProtocolType.DORA, tlv(command.value, value)
        )
    }

    /**
     * Puts the payload straight after the command with no length byte, which is the layout the
     * decoder's BLE branch reads.
     */
    internal fun ble(
        command: ProtocolCommand, value: List<Byte> = emptyList()
    ): List<Byte> {
        return tlv(
            ProtocolType.BLE, tv(command.value, value)
        )
    }

    private fun tlv(attribute: SetAttribute): List<Byte> {
        return tlv(attribute.id, attribute.value)
    }

    override fun visit(request: OpenSessionRequest) {
        buffer = dora(
            ProtocolCommand.OPEN_SESSION, listOf(
                request.timer
            )
        )
    }

    override fun visit(request: CloseSessionRequest) {
        buffer = dora(ProtocolCommand.CLOSE_SESSION)
    }

    override fun visit(request: GetRequest) {
        val value = tlv(
            request.elementId, request.accessCredentials
        ) + lv(
            request.attributIds
        )
        buffer = dora(ProtocolCommand.GET, value)
    }

    override fun visit(request: SetRequest) {
        // The payload is the credentials as a tlv under the element id, then the attribute count,
        // then each attribute as id, length and value.
        val value = tlv(
            request.elementId, request.accessCredentials
        ) + cv(
            request.attributes.map {
                tlv(it)
            })
        buffer = dora(ProtocolCommand.SET, value)
    }

    override fun visit(request: BuzzerRequest) {
        buffer = dora(ProtocolCommand.BUZZER, lv(request.frequency))
    }

    override fun visit(request: BatteryRequest) {
        buffer = ble(ProtocolCommand.BATTERY)
    }

    override fun visit(request: DeviceFirmwareUpdateRequest) {
        buffer = ble(ProtocolCommand.DFU)
    }

    override fun visit(request: VersionInfoRequest) {
        buffer = ble(ProtocolCommand.VERSION_INFO)
    }

    override fun visit(request: TransactionRequest) {
        buffer = ble(ProtocolCommand.NEXT_TX_INFO)
    }

    override fun visit(request: FilterPolicyRequest) {
        buffer = ble(
            ProtocolCommand.FILTER_POLICY,
            listOf((if (request.enabled) 0x3 else 0x0).toByte())
        )
    }

    override fun visit(request: SetTimeRequest) {
        buffer = ble(ProtocolCommand.SET_TIME, request.time.toArray())
    }
}

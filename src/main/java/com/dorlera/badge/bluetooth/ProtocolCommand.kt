/*
 * Opcode bytes shared by ProtocolEncoder when writing frames and ProtocolDecoder when mapping a
 * received opcode back to a command.
 */
package com.dorlera.badge.bluetooth

enum class ProtocolCommand(val value: Byte) {
    OPEN_SESSION(0xA0.toByte()),

    CLOSE_SESSION(0xA1.toByte()),

    GET(0xA2.toByte()),
    SET(0xA3.toByte()),
    BUZZER(0xA4.toByte()),

    TRANSACTION(0xC0.toByte()),

    BATTERY(0x46),
    FILTER_POLICY(0x4A),
    DFU(0x4C),
    VERSION_INFO(0x4D),
    NEXT_TX_INFO(0x50),
    SET_TIME(0x52),;

    companion object {
        /**
         * Scans every entry in order and returns null for an unknown byte, so each caller raises
         * its own error.
         */
        fun parse(value: Byte): ProtocolCommand? {
            ProtocolCommand.values().forEach {
                if (it.value == value) {
                    return it
                }
            }

            return null
        }
    }
}

/*
 * Turns one received frame into a list of typed response objects. The public decode checks the
 * 3-byte header (a type byte, then a 16-bit length at offset 1) and routes by ProtocolType: BLE
 * and DORA frames go through the private decode, which maps the opcode to a command and then to a
 * per-command parser, while EVENT frames go to decodeEvent. TIME_DORA frames carry a 4-byte time
 * before the opcode, and that time is passed down to every transaction record. Every failure
 * surfaces as a ConnectException, including index errors from a truncated payload, which the outer
 * try wraps.
 */
package com.dorlera.badge.bluetooth

import java.util.Date

object ProtocolDecoder {
    @Throws(ConnectException::class)
    fun decode(response: List<Byte>): List<ProtocolResponse> {
        if (response.size < ProtocolHeader.length) {
            throw ConnectException("Response too short", response)
        }

        val typeValue = response[0]
        val type = ProtocolType.parse(typeValue) ?: throw ConnectException("Unknown protocol type: 0x${typeValue.toString(16)}")

        val responseLength = response.toInt16(ProtocolHeader.lengthIndex)
        // The declared length must be positive and fit in the bytes after the header, and extra
        // trailing bytes are allowed; for example, a 10-byte frame accepts lengths 1 to 7.
        if (responseLength <= 0 || responseLength > response.size - ProtocolHeader.length) {
            throw ConnectException("Invalid protocol length=${responseLength}", response)
        }

        try {
            return when (type) {
                // BLE frames have no error or length byte of their own: the byte after the header
                // is the opcode, the error is forced to 0, and everything after the opcode is the
                // payload.
                ProtocolType.BLE -> decode(response[ProtocolHeader.length], 0x00, response.drop(ProtocolHeader.length + 1))
                ProtocolType.EVENT -> decodeEvent(response[ProtocolHeader.length], response.drop(ProtocolHeader.length + 1))
                ProtocolType.DORA, ProtocolType.TIME_DORA -> {
                    var opcodeIndex = ProtocolHeader.length
                    var timeRes: Date? = null
                    if (type == ProtocolType.TIME_DORA) {
                        // The 4 bytes after the header are converted by fromUtcSeconds2000, and
                        // the opcode then starts 4 bytes later.
                        timeRes = SetTimeRequest.fromUtcSeconds2000(response.toInt32(opcodeIndex))
                        opcodeIndex += 4
                    }

                    val commandValue = response[opcodeIndex]
                    val errorCode = response[opcodeIndex + 1]
                    // The inner length is one unsigned byte, so 0xFF reads as 255; if the frame is
                    // shorter, subList throws and that is wrapped below.
                    val doraResponseLength = response[opcodeIndex + 2].toInt() and 0xFF
                    val doraResponsePayload =
                        response.subList(opcodeIndex + 3, opcodeIndex + 3 + doraResponseLength)
                    decode(commandValue, errorCode, doraResponsePayload, timeRes)
                }
            }
        } catch (e: ConnectException) {
            throw e
        } catch (e: Exception) {
            throw ConnectException("Failed to parse", response, e)
        }
    }

    private fun decode(opcode: Byte, error: Byte, response: List<Byte>, time: Date? = null): List<ProtocolResponse> {
        val command = ProtocolCommand.parse(opcode) ?: throw ConnectException(
            "Unknown DORA command: 0x", opcode, response
        )
        // Any nonzero error byte fails the whole frame with the command name before any payload is
        // parsed.
        if (error.toInt() != 0) {
            throw ConnectException("[${command}]", error, response)
        }

        return when (command) {
            ProtocolCommand.OPEN_SESSION -> decodeOpenSession(response)
            ProtocolCommand.CLOSE_SESSION -> listOf(CloseSessionResponse())
            ProtocolCommand.GET -> decodeGet(response)
            ProtocolCommand.SET -> listOf(SetResponse(response))
            ProtocolCommand.BUZZER -> listOf(BuzzerResponse())
            ProtocolCommand.TRANSACTION -> decodeTxInfo(response, time)
            ProtocolCommand.BATTERY -> decodeBattery(response)
            // These read only the first payload byte, so an empty payload throws an index error
            // that the outer decode wraps.
            ProtocolCommand.FILTER_POLICY -> listOf(FilterPolicyResponse(response[0]))
            ProtocolCommand.DFU -> listOf(DeviceFirmwareUpdateResponse(response[0]))
            ProtocolCommand.VERSION_INFO -> listOf(VersionInfoResponse(response.toAsciiString(0)))
            ProtocolCommand.NEXT_TX_INFO -> listOf(TransactionEmptyResponse())
            ProtocolCommand.SET_TIME -> listOf(SetTimeResponse(response[0]))
        }
    }

    private fun decodeOpenSession(response: List<Byte>): List<ProtocolResponse> {
        // Fields are read at fixed offsets: the nonce is bytes 1 through 8, the group id is read
        // at 10 and the serial number at 13; other bytes are not read.
        val nonce = response.subList(1, 9)
        val groupId = response.toInt16(10)
        val serialNr = response.toInt32(13)

        return listOf(OpenSessionResponse(nonce, groupId, serialNr))
    }

    private fun decodeGet(response: List<Byte>): List<ProtocolResponse> {
        val getAttributes = mutableListOf<GetAttribute>()
        var i = 0
        // Each attribute is id, length, type, values, where the length counts the type byte plus
        // the values; for example, [id, 3, type, v1, v2] yields values [v1, v2] and moves i
        // forward by 5 to the next id.
        while (i < response.size) {
            val id = response[i + 0]
            val valueLength = response[i + 1].toInt() and 0xFF
            val valueType = response[i + 2]
            val values = response.subList(i + 2 + 1, i + 2 + 1 + valueLength - 1)
            getAttributes.add(GetAttribute(id, valueType, values))
            i += 2 + valueLength
        }

        return listOf(GetResponse(getAttributes))
    }

    private fun decodeTxInfo(response: List<Byte>, refTime: Date?): List<ProtocolResponse> {
        val infos = mutableListOf<ProtocolResponse>()
        var i = 0
        // The payload is a run of records, each starting with a TransactionType byte; every record
        // in one frame gets the same refTime, which is null unless the frame was TIME_DORA.
        while (i < response.size) {
            val typeValue = response[i]
            val type = TransactionType.parse(typeValue)
                ?: throw ConnectException(
                    "Unknown DORA transaction type: 0x${typeValue.toString(16)} at index: $i",
                    response,
                )
            i += 1
            when (type) {
                TransactionType.SET_MMI -> {
                    if (response.size - i < 1) {
                        throw ConnectException("Set MMI too short", response)
                    }
                    infos.add(
                        TransactionResponse(
                            Transaction.MMI(
                                type, refTime, response[i]
                            )
                        )
                    )
                    // SET_MMI carries exactly one value byte after its type.
                    i += 1
                }

                TransactionType.GET, TransactionType.SET, TransactionType.GET_INSTANCE, TransactionType.GET_STAMPED -> {
                    val txInfoList = decodeTxInfoList(i, response.size, response)
                    infos.add(
                        TransactionResponse(
                            when (type) {
                                TransactionType.GET -> Transaction.Get(
                                    type, refTime, txInfoList.eid, txInfoList.alist
                                )

                                TransactionType.SET -> Transaction.Set(
                                    type, refTime, txInfoList.eid, txInfoList.alist
                                )

                                TransactionType.GET_INSTANCE -> Transaction.GetInstance(
                                    type, refTime, txInfoList.eid, txInfoList.alist
                                )

                                TransactionType.GET_STAMPED -> Transaction.GetStamped(
                                    type, refTime, txInfoList.eid, txInfoList.alist
                                )

                                else -> TODO()
                            }
                        )
                    )
                    // num counts the eid and length bytes plus the list, so an alen of 3 moves i
                    // forward by 5.
                    i += txInfoList.num
                }

                TransactionType.BST -> {
                    // BST layout is a 6-byte beacon id, a 4-byte time, one length byte, then that
                    // many application id bytes.
                    if (response.size - i < 12) {
                        throw ConnectException("BST too short", response)
                    }
                    val beaconId = response.subList(i, i + 6)
                    i += 6

                    val time = response.toInt32(i)
                    i += 4

                    val dataLength = response[i].toInt() and 0xFF
                    i += 1

                    val applicationIds = response.subList(i, i + dataLength)
                    i += dataLength

                    infos.add(
                        TransactionResponse(
                            Transaction.BST(
                                type, refTime, beaconId, time, applicationIds
                            )
                        )
                    )
                }
            }
        }

        return infos
    }

    /**
     * Starts just after the type byte, rejects fewer than 3 remaining bytes up front, and returns
     * how many bytes it consumed so the caller can step past the record.
     */
    private fun decodeTxInfoList(i: Int, length: Int, response: List<Byte>): TxInfoList {
        if (length - i < 3) {
            throw ConnectException("Transaction attribute list too short", response)
        }
        var index = i
        val eid = response[index]
        index += 1

        val alen = response[index].toInt() and 0xFF
        index += 1

        val alist = response.subList(index, index + alen)
        return TxInfoList(eid, alist, (index + alen - i))
    }

    private fun decodeBattery(response: List<Byte>): List<ProtocolResponse> {
        // Accepts two shapes, a 2-byte state alone or at least 18 bytes with temperature, cap, t1
        // and t2; any other size throws.
        val state = response.toInt16(0)
        if (response.size >= 18) {
            val temp = response.toInt32(2)
            // -400 maps to -100.0f, the same value the 2-byte form uses; otherwise the raw value
            // is divided by 4, so 100 gives 25.0.
            val temperature = if (temp == -400) -100.0f else (temp / 4.0).toFloat()
            val cap = response.toInt32(6)
            val t1 = response.toInt32(10)
            val t2 = response.toInt32(14)
            // When a fifth value is present, t3 is that value minus cap, t1 and t2 (for example,
            // 50 - 20 - 10 - 5 = 15); otherwise t3 is 0.
            val t3 = if (response.size >= 22) response.toInt32(18) - cap - t1 - t2 else 0
            return listOf(BatteryResponse(state, temperature, cap, t1, t2, t3))
        } else if (response.size == 2) {
            return listOf(BatteryResponse(state, -100.0f, 0, 0, 0, 0))
        } else {
            throw ConnectException("Invalid battery response", response)
        }
    }

    private fun decodeEvent(opcode: Byte, response: List<Byte>): List<ProtocolResponse> {
        // Only the opcode picks the notification; the payload is never read.
        return when (ProtocolEvent.parse(opcode) ?: throw ConnectException(
            "Unknown DORA transaction type", opcode, response
        )) {
            ProtocolEvent.TIME_OUT -> listOf(TimeoutNotification())
            ProtocolEvent.TRANSACTION -> listOf(TransactionNotification())
        }

    }

    /**
     * num is the number of bytes decodeTxInfoList consumed after the type byte.
     */
    private class TxInfoList(val eid: Byte, val alist: List<Byte>, val num: Int)
}

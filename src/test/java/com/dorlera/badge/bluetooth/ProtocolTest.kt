/*
 * Checks the badge wire format through ProtocolEncoder and ProtocolDecoder, using hex strings via
 * the toHexString and toHexBytes helpers. Every expected frame reads as a type byte, a two-byte
 * big-endian length, then that many payload bytes starting with the command byte. decode returns a
 * list because one frame can carry several responses. Malformed input must throw ConnectException
 * with the exact message checked.
 */
package com.dorlera.badge.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class ProtocolTest {
    /**
     * Eight fixed bytes passed as the credentials of Get and Set requests; they appear verbatim in
     * the encoded frames, preceded by 08, their count.
     */
    private val credentials = "1112131415161718".toHexBytes()

    private fun encode(request: ProtocolRequest) = ProtocolEncoder.encode(request).toHexString()

    private fun decode(hex: String) = ProtocolDecoder.decode(hex.toHexBytes())

    private fun rejected(hex: String) = assertThrows(ConnectException::class.java) { decode(hex) }.message!!

    @Test
    fun requestOutAndResponseBack() {
        // Worked example: type 0x20, length 0x0003, then the three payload bytes A0 01 1E, the
        // last of which is the argument.
        assertEquals("200003A0011E", encode(OpenSessionRequest(0x1E)))

        // The length 0x0014 = 20 covers everything after the three-byte header; the assertions pin
        // the nonce to bytes 01 to 08 and serialNr to the final four bytes.
        val response = decode("200014A0001100010203040506070800002A0001020304").single() as OpenSessionResponse
        assertEquals("0102030405060708", response.nonce.toHexString())
        assertEquals(42.toShort(), response.groupId)
        assertEquals(0x01020304, response.serialNr)
    }

    @Test
    fun encodesEveryRequestKind() {
        assertEquals("200002A100", encode(CloseSessionRequest()))
        assertEquals("20000FA20D05081112131415161718020102",
            encode(GetRequest(5, "0102".toHexBytes(), credentials)))
        assertEquals("200014A31205081112131415161718020101AA0202BBCC",
            encode(SetRequest(5, listOf(SetAttribute(1, "AA".toHexBytes()), SetAttribute(2, "BBCC".toHexBytes())), credentials)))
        assertEquals("20000BA409087474000000000000", encode(BuzzerRequest.ok))
        // Type 0x30 requests carry only the command byte, so their length is 1. FilterPolicy and
        // SetTime add their argument: true encodes as 03 and false as 00, and the int is written
        // big-endian.
        assertEquals("30000146", encode(BatteryRequest()))
        assertEquals("3000014C", encode(DeviceFirmwareUpdateRequest()))
        assertEquals("3000014D", encode(VersionInfoRequest()))
        assertEquals("30000150", encode(TransactionRequest()))
        assertEquals("3000024A03", encode(FilterPolicyRequest(true)))
        assertEquals("3000024A00", encode(FilterPolicyRequest(false)))
        assertEquals("3000055201020304", encode(SetTimeRequest(0x01020304)))
    }

    @Test
    fun decodesEveryResponseKind() {
        assertTrue(decode("200003A10000").single() is CloseSessionResponse)
        val get = decode("200008A20005010304AABB").single() as GetResponse
        assertEquals("1, 4, AABB", get.attributes.single().toString())
        assertEquals(listOf<Byte>(1, 2), (decode("200005A300020102").single() as SetResponse).attributIds)
        // a payload of 128 bytes or more: its length byte reads as unsigned
        assertEquals(200, (decode("2000CBA300C8" + "01".repeat(200)).single() as SetResponse).attributIds.size)
        assertTrue(decode("200003A40000").single() is BuzzerResponse)
        assertEquals(3.toByte(), (decode("3000024A03").single() as FilterPolicyResponse).code)
        assertEquals(1.toByte(), (decode("3000024C01").single() as DeviceFirmwareUpdateResponse).code)
        assertEquals("1.2.3", (decode("3000064D312E322E33").single() as VersionInfoResponse).version)
        assertTrue(decode("30000150").single() is TransactionEmptyResponse)
        assertEquals(0.toByte(), (decode("3000025200").single() as SetTimeResponse).code)
        assertTrue(decode("24000100").single() is TimeoutNotification)
        assertTrue(decode("24000101").single() is TransactionNotification)
    }

    @Test
    fun doraErrorCodeGivesItsText() {
        // The error code after the command byte maps to a fixed text prefixed by the command's
        // name. This frame carries nothing further, so the message ends in a colon and a space.
        assertEquals("[GET] Access denied: ", rejected("200003A2E800"))
        assertTrue(rejected("200003A2E100").contains("APDU to long"))
    }

    @Test
    fun timeDoraCarriesTheTimestampToTransactions() {
        // the time counts seconds since 2000-01-01 UTC, and the DORA opcode follows it at once
        val info = (decode("2100090000003CC00002C607").single() as TransactionResponse).info as Transaction.MMI
        assertEquals(Date(946_684_860_000), info.timestamp)
        assertEquals(7.toByte(), info.code)
    }

    @Test
    fun decodesTransactionLists() {
        // Four entries sit back to back in one C0 list: C6 is MMI, C3 is GET, C4 is SET and C1 is
        // BST, and their sizes 2 + 5 + 4 + 14 make exactly the count 0x0019 = 25. The BST seconds
        // 0x78 = 120 read as Date(120_000), with no offset.
        val infos = decode("20001CC00019" + "C605" + "C305020102" + "C4010110" + "C1" + "010203040506" + "00000078" + "02" + "22EE")
            .map { (it as TransactionResponse).info }
        assertEquals(listOf("MMI: 5", "GET: 5:[1, 2]", "SET: 1:[16]"), infos.take(3).map { it.toString() })
        val bst = infos[3] as Transaction.BST
        assertEquals(TransactionType.BST, bst.type)
        assertEquals("010203040506", bst.beaconId.toHexString())
        assertEquals(Date(120_000), bst.date)
        assertEquals("22EE", bst.applicationIds.toHexString())

        // Each entry checks its own size against what remains, and an unknown tag such as B0 is
        // printed as the signed byte -0x50.
        assertTrue(rejected("200004C00001C6").contains("Set MMI too short"))
        assertTrue(rejected("200005C00002C305").contains("Transaction attribute list too short"))
        assertTrue(rejected("200005C00002C101").contains("BST too short"))
        assertTrue(rejected("200005C00002B001").contains("Unknown DORA transaction type: 0x-50 at index: 0"))
    }

    @Test
    fun decodesShortAndLongBatteryForms() {
        // The long form has length 0x17 = 23: command 46, a two-byte state and five four-byte
        // ints. The no-total form (0x13 = 19) has one int fewer and leaves t3 at 0, and the short
        // form holds the state alone.
        val long = decode("30001746" + "0001" + "00000064" + "0000000A" + "00000014" + "0000001E" + "00000064").single() as BatteryResponse
        assertEquals(listOf(1, 25.0f, 10, 20, 30, 40), listOf(long.state.toInt(), long.temperature, long.cap, long.t1, long.t2, long.t3))
        val noTotal = decode("30001346" + "0002FFFFFE70" + "0000000A000000140000001E").single() as BatteryResponse
        assertEquals(listOf(-100.0f, 0), listOf(noTotal.temperature, noTotal.t3))
        val short = decode("300003460003").single() as BatteryResponse
        assertEquals(listOf(3, -100.0f, 0, 0, 0, 0), listOf(short.state.toInt(), short.temperature, short.cap, short.t1, short.t2, short.t3))
        assertTrue(rejected("30000446000300").startsWith("Invalid battery response"))
    }

    @Test
    fun rejectsMalformedResponses() {
        assertEquals("Response too short: 2000", rejected("2000"))
        // Declared lengths of 9 and of 0 both disagree with the single byte A1 that follows, and
        // each is refused with the whole frame quoted in the message.
        assertEquals("Invalid protocol length=9: 200009A1", rejected("200009A1"))
        assertEquals("Invalid protocol length=0: 200000A1", rejected("200000A1"))
        assertEquals("Unknown protocol type: 0x55", rejected("55000100"))
        assertTrue(rejected("30000199").startsWith("Unknown DORA command"))
        assertTrue(rejected("24000107").startsWith("Unknown DORA transaction type"))
    }
}

/*
 * Checks Central's scan filter and scan lifecycle against Robolectric's Bluetooth shadows. Each
 * test hands hand-built advertisements straight to the single registered scan callback through
 * deliver, and the delegate records what Central reports in found, in delivery order.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CentralTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val found = mutableListOf<Pair<Peripheral, Int>>()
    private val delegate = object : CentralScanDelegate {
        override fun onCentralDidDiscover(peripheral: Peripheral, rssi: Int) {
            found.add(peripheral to rssi)
        }
    }

    /**
     * Builds one advertising structure: a length byte counting the type byte plus the data, then
     * the AD type, then the data, so advert(0x09, 'x'.code) gives 02 09 78.
     */
    private fun advert(type: Int, vararg data: Int): ScanRecord =
        ScanRecord.parseFromBytes(byteArrayOf((data.size + 1).toByte(), type.toByte()) + data.map { it.toByte() })

    private fun deliver(address: String, record: ScanRecord, rssi: Int) {
        // single fails the test unless startScan registered exactly one callback.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        callback.onScanResult(0, ScanResult(adapter.getRemoteDevice(address), record, rssi, 0))
    }

    @Test
    fun scanReportsOnlyBadgeAdvertsToTheDelegate() {
        shadowOf(adapter).setEnabled(true)
        val central = Connect.central
        central.startScan(delegate)
        assertTrue(central.isScanning)

        // the parcel service UUID, 128-bit, little-endian
        val uuid = Profile.uuidService
        // Bytes 0 to 7 come from the low half and bytes 8 to 15 from the high half, lowest byte
        // first; for example, i = 9 takes bits 8 to 15 of mostSignificantBits.
        val uuidBytes = (0..15).map { i ->
            val bits = if (i < 8) uuid.leastSignificantBits else uuid.mostSignificantBits
            ((bits shr (8 * (i % 8))) and 0xFF).toInt()
        }
        deliver("C0:FF:EE:00:00:01", advert(0x07, *uuidBytes.toIntArray()), -50)
        // These two adverts differ only in 0x88 against 0x89, and only the first is reported; the
        // name-only advert below is dropped too.
        deliver("C0:FF:EE:00:00:02", advert(0xFF, 0x88, 0x03, 0x01), -60)
        deliver("C0:FF:EE:00:00:03", advert(0xFF, 0x89, 0x03, 0x01), -70)
        deliver("C0:FF:EE:00:00:04", advert(0x09, 'x'.code), -80)

        assertEquals(listOf("C0:FF:EE:00:00:01" to -50, "C0:FF:EE:00:00:02" to -60),
            found.map { it.first.address to it.second })

        central.stopScan()
        assertFalse(central.isScanning)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun repeatedAdvertsReportTheSamePeripheral() {
        shadowOf(adapter).setEnabled(true)
        val central = Central()
        central.startScan(delegate)
        // This advert lacks the third data byte and is still reported; both reports come from the
        // same Peripheral object.
        deliver("C0:FF:EE:00:00:02", advert(0xFF, 0x88, 0x03), -60)
        deliver("C0:FF:EE:00:00:02", advert(0xFF, 0x88, 0x03), -61)

        assertEquals(2, found.size)
        assertSame(found[0].first, found[1].first)
    }

    @Test
    fun stopScanAfterBluetoothWasTurnedOff() {
        shadowOf(adapter).setEnabled(true)
        val central = Central()
        central.startScan(delegate)
        // off, with no background BLE scanning: the adapter has no scanner to give
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)

        // stopScan must still clear the scanning state when the adapter has no scanner left.
        central.stopScan()
        assertFalse(central.isScanning)
    }

    @Test
    fun scanRefusedWhileBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false)
        val central = Central()

        // startScan itself throws ConnectException and leaves the central not scanning.
        val error = assertThrows(java.net.ConnectException::class.java) { central.startScan(delegate) }
        assertEquals("Bluetooth is disabled", error.message)
        assertFalse(central.isScanning)
    }
}

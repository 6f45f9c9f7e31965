/*
 * Runs the badge library end to end inside Robolectric and plays the badge itself. Three built
 * scan results go to the scan callback that startScan registered. The library then connects to the
 * first peripheral it reported, through a shadow GATT that offers one service with a write
 * characteristic and a notify characteristic. An encoded OpenSessionRequest is sent while the main
 * looper is stepped one task at a time, a notification answer is injected in 20-byte packets, and
 * the link is taken down. The order matters: the scan callback exists only after startScan, and
 * the GATT interceptor must be set before connect. Nothing the library posts to the main looper
 * runs until idle or runOneTask is called.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The badge library's caller, run under the Robolectric host (README: "The badge example"). The host's
 * Bluetooth stack is Robolectric's shadows; the badge's part (its adverts, its GATT service and its answer)
 * is played here. Each step is printed.
 */
@RunWith(RobolectricTestRunner::class)
class BadgeExample {

    @Test
    fun run() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The shadow adapter is marked enabled before anything scans, since both the library's
        // scan and its connect run against it.
        shadowOf(adapter).setEnabled(true)
        // The first advert comes from this device, so the GATT service built in step 2 is attached
        // to the same device the library connects to.
        val badge = adapter.getRemoteDevice("C0:FF:EE:00:03:88")

        // 1. Scan: three adverts, of which the library accepts the first two
        val found = mutableListOf<Peripheral>()
        Connect.central.startScan(object : CentralScanDelegate {
            override fun onCentralDidDiscover(peripheral: Peripheral, rssi: Int) {
                println("discovered $peripheral, rssi $rssi")
                found.add(peripheral)
            }
        })
        // single() fails the run unless startScan registered exactly one callback with the shadow
        // scanner; results are then fed straight into that callback.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        val adverts = listOf(
            "parcel service UUID" to advert(0x07, Profile.uuidService.toLittleEndian()),
            "manufacturer 0x388" to advert(0xFF, listOf(0x88.toByte(), 0x03, 0x01, 0x02)),
            "neither" to advert(0x09, "speaker".toByteArray().toList())
        )
        for ((index, advert) in adverts.withIndex()) {
            println("advert ${advert.first}")
            // Advert 0 comes from the badge, and the others get distinct addresses ending in their
            // index, so each result is a separate device; rssi runs -60, -59 and -58.
            val device = if (index == 0) badge else adapter.getRemoteDevice("C0:FF:EE:00:00:0$index")
            // ScanRecord.parseFromBytes reads the raw length-type-data structures that advert()
            // builds, as a real scan record would carry them.
            callback.onScanResult(0, ScanResult(device, ScanRecord.parseFromBytes(advert.second), -60 + index, 0))
        }
        Connect.central.stopScan()
        // found holds only what onCentralDidDiscover reported, so the printed count is how many of
        // the three adverts the library passed on.
        println("scan stopped, ${found.size} of ${adverts.size} adverts accepted")

        // 2. Connect through the shadow GATT: the badge's service, its notify characteristic and descriptor
        val write = BluetoothGattCharacteristic(Profile.uuidWrite, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val read = BluetoothGattCharacteristic(Profile.uuidRead, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        // The descriptor is added before read joins the service, so it is part of what the
        // connecting side discovers.
        read.addDescriptor(BluetoothGattDescriptor(Profile.uuidClient, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(Profile.uuidService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(write)
        service.addCharacteristic(read)
        // The interceptor runs when the library opens its GATT connection to this device, so the
        // service is discoverable and notifications on read are allowed before the library asks
        // for them.
        shadowOf(badge).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(read)
        }

        // The badge was advert 0, so if it was accepted it is found.first(); first() throws if no
        // advert was accepted.
        val transponder = found.first()
        Connect.transponder = transponder
        val delegate = object : PeripheralDelegate {
            override fun onPeripheralDidConnect(peripheral: Peripheral) = println("connected to $peripheral")
            override fun onPeripheralDidDisconnect(peripheral: Peripheral, error: Exception?) =
                println("disconnected from $peripheral, error: ${error?.message}")
            override fun onPeripheralError(peripheral: Peripheral, error: Exception?) = println("error: ${error?.message}")
            override fun onPeripheralDidReceive(peripheral: Peripheral, data: ByteArray) {
                println("received ${data.size} bytes: ${data.toHexString()}")
                println("decoded: ${ProtocolDecoder.decode(data.toList())}")
            }
        }
        // Sending before connect shows what the library returns with no link; the result is
        // printed, not checked.
        println("send before connecting: ${transponder.send(byteArrayOf(0x20))}")
        println("connect: ${transponder.connect(RuntimeEnvironment.getApplication(), delegate)}, state ${transponder.state}")
        // The shadow reports no connection by itself; this simulated STATE_CONNECTED drives the
        // library's GATT callback, and the 500 ms of looper time runs what that callback posts.
        shadowOf(badge).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle(500)
        println("state ${transponder.state}")

        // 3. Send an OpenSessionRequest, chunk by chunk
        val gatt = shadowOf(badge).bluetoothGatts.last()
        val request = ProtocolEncoder.encode(OpenSessionRequest(30))
        println("OpenSessionRequest encoded: ${request.toHexString()}")
        // The gatt above is the last one the shadow device holds, which is the one the library's
        // connect opened, so its written bytes are the library's chunks.
        println("send: ${transponder.send(request.toByteArray())}")
        var chunk = 1
        var last: ByteArray? = null
        while (true) {
            val written = shadowOf(gatt).latestWrittenBytes
            // latestWrittenBytes is compared by identity, so each new array is printed once as a
            // chunk, even if its contents repeat an earlier one.
            if (written !== last) println("chunk ${chunk++}: ${written.toHexString()}")
            last = written
            // The loop ends only when the main looper has nothing queued; otherwise one task runs,
            // and it may write the next chunk.
            if (shadowOf(Looper.getMainLooper()).isIdle) break
            shadowOf(Looper.getMainLooper()).runOneTask()
        }

        // 4. The badge answers with a notification split over two packets
        val payload = bufferOf(0x00) + "0102030405060708".toHexBytes() + bufferOf(0x00, 0x00, 0x2A, 0x00) + 0x01020304.toArray()
        // Payload is one zero byte, the 8 hex bytes, 00 00 2A 00, then the Int's bytes. The answer
        // is the DORA type byte, a Short of payload size + 3, then command, zero and the payload
        // size as a single byte, then the payload. The 3 counts those three header bytes after the
        // length.
        val answer = bufferOf(ProtocolType.DORA.value) + (payload.size + 3).toShort().toArray() +
            bufferOf(ProtocolCommand.OPEN_SESSION.value, 0x00, payload.size.toByte()) + payload
        // chunked(20) cuts 20-byte packets, the last one shorter: with a 2-byte Short and a 4-byte
        // Int, the 23-byte answer becomes packets of 20 and 3 bytes. Each packet is set as read's
        // value and delivered through the library's own GATT callback.
        for (packet in answer.chunked(20)) {
            println("notification packet: ${packet.toHexString()}")
            read.value = packet.toByteArray()
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, read)
        }
        // 50 ms of looper time runs whatever the notification callbacks posted, before the
        // disconnect.
        idle(50)

        // 5. Disconnect; the host's stack then reports the link down
        transponder.disconnect()
        // The state is printed after disconnect() but before the stack reports the link down; the
        // simulated STATE_DISCONNECTED and idle(0) then let the delegate's disconnect report
        // print.
        println("state ${transponder.state}")
        shadowOf(badge).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        idle(0)
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due;
     * idle(0) runs only what is due now.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** One advertising-data structure: length, AD type, data. */
    private fun advert(type: Int, data: List<Byte>): ByteArray =
        (bufferOf((data.size + 1).toByte(), type.toByte()) + data).toByteArray()

    /**
     * Reverses the UUID's 16 big-endian bytes into little-endian order, so a UUID ending in 00 01
     * gives a list starting 0x01, 0x00.
     */
    private fun java.util.UUID.toLittleEndian(): List<Byte> =
        (mostSignificantBits.toInt64List() + leastSignificantBits.toInt64List()).reversed()

    /**
     * Shifts of 56, 48 and so on down to 0 each keep one byte through toByte(), most significant
     * first; 0x0102L gives six 0x00 bytes, then 0x01 and 0x02.
     */
    private fun Long.toInt64List(): List<Byte> = (56 downTo 0 step 8).map { (this shr it).toByte() }
}

/*
 * Drives a Peripheral against Robolectric's Bluetooth shadows. For every GATT client the device
 * opens, badgeService installs a service with a write characteristic and a notifying read
 * characteristic. Tests connect through connected, feed incoming packets with notify, which calls
 * the GATT callback directly, and run the main looper with idle so posted work reaches the
 * delegate. The delegate logs every event as a string in events.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PeripheralTest {
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:03:88")
    private val peripheral = Peripheral(device)
    /**
     * read is a field because notify later sets its value and hands this same object to the
     * callback.
     */
    private val read = BluetoothGattCharacteristic(Profile.uuidRead, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ)
    private val events = mutableListOf<String>()
    private val delegate = object : PeripheralDelegate {
        override fun onPeripheralDidConnect(peripheral: Peripheral) {
            events.add("connected")
        }
        override fun onPeripheralDidDisconnect(peripheral: Peripheral, error: Exception?) {
            events.add("disconnected: ${error?.message}")
        }
        override fun onPeripheralDidReceive(peripheral: Peripheral, data: ByteArray) {
            events.add("received: ${data.toHexString()}")
        }
        override fun onPeripheralError(peripheral: Peripheral, error: Exception?) {
            events.add("error: ${error?.message}")
        }
    }

    @Before
    fun badgeService() {
        val write = BluetoothGattCharacteristic(Profile.uuidWrite, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        read.addDescriptor(BluetoothGattDescriptor(Profile.uuidClient, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(Profile.uuidService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(write)
        service.addCharacteristic(read)
        // The interceptor runs for every new GATT client, so a retry's second client gets the same
        // service and notification permission.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(read)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private val gatt: BluetoothGatt
        get() = shadowOf(device).bluetoothGatts.last()

    /**
     * The simulated success plus idle is what moves the peripheral to CONNECTED and reports
     * connected; connect alone leaves it connecting.
     */
    private fun connected() {
        peripheral.connect(RuntimeEnvironment.getApplication(), delegate)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    private fun notify(hex: String) {
        read.value = hex.toHexBytes().toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, read)
    }

    @Test
    fun connectSendReceiveAndDisconnect() {
        connected()
        assertEquals(listOf("connected"), events)
        assertEquals(PeripheralState.CONNECTED, peripheral.state)

        // 45 bytes go out as 20, 20 and 5, each chunk once the previous write is acknowledged
        val message = ByteArray(45) { it.toByte() }
        val chunks = mutableListOf<String>()
        // send returns true once the first chunk is written. Each later chunk waits for the
        // previous write's acknowledgement, which runs as a main-looper task.
        assertEquals(true, peripheral.send(message))
        chunks.add(shadowOf(gatt).latestWrittenBytes.toHexString())
        // Runs one task at a time and records the last written bytes after each. A task that
        // writes nothing repeats the previous chunk, and distinct removes the repeat.
        while (!shadowOf(Looper.getMainLooper()).isIdle) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            chunks.add(shadowOf(gatt).latestWrittenBytes.toHexString())
        }
        // Worked example: 40, 40 and 10 hex characters halve to 20, 20 and 5 bytes, and joined
        // they equal all 45 bytes in order.
        assertEquals(listOf(20, 20, 5), chunks.distinct().map { it.length / 2 })
        assertEquals(message.toHexString(), chunks.distinct().joinToString(""))

        // a message of 23 bytes (header length 20) split over two notifications, then one of 4 bytes
        notify("200014A0001100010203040506070800002A0001")
        notify("020304")
        notify("30000150")
        idle()
        assertEquals(listOf("connected", "received: 200014A0001100010203040506070800002A0001020304",
            "received: 30000150"), events)

        // disconnect sets DISCONNECTED at once. The delegate hears of it only when the stack
        // reports the drop, with a null error for a requested disconnect.
        peripheral.disconnect()
        assertEquals(PeripheralState.DISCONNECTED, peripheral.state)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals("disconnected: null", events.last())
        // Once disconnected, send returns false instead of writing.
        assertEquals(false, peripheral.send(message))
    }

    @Test
    fun packetWithInvalidLengthIsReportedAndDropped() {
        connected()
        // The declared length 0x0200 = 512 is rejected and reported, those bytes are discarded,
        // and the following complete frame still decodes.
        notify("200200A000")
        notify("30000150")
        idle()
        assertEquals(listOf("connected", "error: Invalid protocol length 512", "received: 30000150"), events)
    }

    @Test
    fun dropWhileConnectingIsRetriedThenReported() {
        // attempts = 1 allows one retry after the first drop, so the second drop is the one
        // reported.
        peripheral.connect(RuntimeEnvironment.getApplication(), delegate, attempts = 1)
        assertEquals(PeripheralState.CONNECTING, peripheral.state)

        // the link drops (status 8: timeout) on the client of the current attempt
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        // The retry opens a second client and closes the first, and the delegate hears nothing
        // yet.
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
        assertEquals(listOf(true, false), shadowOf(device).bluetoothGatts.map { shadowOf(it).isClosed })
        assertEquals(emptyList<String>(), events)

        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        // The final report names status 8 and gives its hex code, and the state ends at
        // DISCONNECTED.
        assertEquals(listOf("disconnected: GATT CONN TIMEOUT (0x8)"), events)
        assertEquals(PeripheralState.DISCONNECTED, peripheral.state)
    }
}

/*
 * Wraps one Bluetooth LE device. It connects over GATT with optional retries, finds the service's
 * write and notify characteristics, and enables notifications. After that it sends byte arrays in
 * 20-byte chunks and reassembles incoming notifications into whole messages. A
 * PeripheralGattHandler created by connect drives connectState from CONNECTING to CONNECTED, which
 * happens only after the notification descriptor write succeeds, or back to DISCONNECTED. Outgoing
 * writes form a chain: each acknowledged characteristic write posts the next chunk. Every delegate
 * call is posted to the main-looper handler, with fixed delays after connecting and after each
 * complete message.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.ConnectException

class Peripheral constructor(val device: BluetoothDevice) {

    /**
     * CONNECTING is set by the private connect, CONNECTED only in onDescriptorWrite, and
     * DISCONNECTED by disconnect() or by the final teardown in onConnectionStateChange.
     */
    val state: PeripheralState
        get() = connectState


    val name: String
        get() = device.name ?: ""

    val address: String
        get() = device.address

    override fun toString(): String {
        return "$name [$address]"
    }

    /**
     * Set by the private connect and cleared in the teardown. These fields are volatile because
     * GATT callbacks run on a Bluetooth binder thread, while send and disconnect may be called
     * from another thread.
     */
    @Volatile
    private var bluetoothGatt: BluetoothGatt? = null
    private var bluetoothGattCallback: PeripheralGattHandler? = null
    @Volatile
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Position of the next unsent byte in writeBuffer. send resets it and sendBuffer advances it.
     */
    private var writeIndex: Int = 0
    @Volatile
    private var connectState: PeripheralState = PeripheralState.DISCONNECTED
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by send and the write-acknowledge chain, so a second send before the first finishes
     * replaces the pending bytes.
     */
    private var writeBuffer = ByteArray(0)
    private var stopwatch = Stopwatch()

    /**
     * A new handler is made on each public connect. connectAttempts is the number of retries still
     * allowed for that connect.
     */
    private inner class PeripheralGattHandler(private val delegate: PeripheralDelegate,
                                              private val context: Context,
                                              var connectAttempts: Int) : BluetoothGattCallback() {

        // readBuffer holds the bytes of the message being assembled. readLength is its expected
        // total size including the header, or 0 while waiting for a first packet.
        private val readBuffer = arrayListOf<Byte>()
        private var readLength: Int = 0

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is not reported as connected here. Discovery continues in
                // onServicesDiscovered and ends in onDescriptorWrite.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
                gatt.discoverServices()
            } else {
                val message: String = statusText(status)

                // Retries happen only while still CONNECTING. disconnect() sets DISCONNECTED
                // first, so a user disconnect goes straight to teardown. For example, with
                // attempts = 1 the first failure retries with autoConnect true, and a second
                // failure falls through to teardown.
                if (connectState == PeripheralState.CONNECTING) {
                    if (connectAttempts > 0) {
                        gatt.close()
                        --connectAttempts
                        // The retry is posted to the main thread. Once the count reaches zero,
                        // connect is called with autoConnect set to true.
                        handler.post {
                            connect(context, connectAttempts <= 0)
                        }
                        return
                    }
                }

                // Final teardown: this object drops the GATT and both characteristics, so send
                // fails until the next connect.
                gatt.close()
                bluetoothGatt = null
                writeCharacteristic = null
                readCharacteristic = null
                connectState = PeripheralState.DISCONNECTED

                handler.post {
                    delegate.onPeripheralDidDisconnect(this@Peripheral,
                            if (message != "") ConnectException(message) else null)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val gattService: BluetoothGattService? = gatt.getService(Profile.uuidService)
                if (gattService != null) {
                    val write: BluetoothGattCharacteristic? = gattService.getCharacteristic(Profile.uuidWrite)
                    val read: BluetoothGattCharacteristic? = gattService.getCharacteristic(Profile.uuidRead)
                    // Both characteristics must exist and the read one must support notify.
                    // Otherwise the code reports an error and disconnects.
                    if (write != null && read != null && (read.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        gatt.setCharacteristicNotification(read, true)
                        val desc = read.getDescriptor(Profile.uuidClient)
                        // Notifications need both the local setCharacteristicNotification call and
                        // this client-configuration descriptor written to the device.
                        desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        write.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        writeCharacteristic = write
                        readCharacteristic = read

                        // The outcome arrives in onDescriptorWrite, which is the only place the
                        // state becomes CONNECTED.
                        gatt.writeDescriptor(desc)
                        return
                    }
                }
            }

            reportError("onServicesDiscovered", "Failed to discover services", status)
            // Disconnecting triggers onConnectionStateChange, which closes the GATT and notifies
            // the delegate.
            gatt.disconnect()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectState = PeripheralState.CONNECTED
                // The delegate learns of the connection 500 ms after the state changes, so send
                // already works during that delay.
                handler.postDelayed(
                        {
                            delegate.onPeripheralDidConnect(this@Peripheral)
                        }, 500)
            } else {
                reportError("onDescriptorWrite", "Failed to write descriptor ", status)
                gatt?.disconnect()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post {
                    // Runs on the main thread. When every chunk is sent, sendBuffer finds nothing
                    // remaining and the chain ends.
                    sendBuffer(gatt, characteristic)
                }
            } else {
                // On failure no further chunk is posted, so the rest of writeBuffer stays unsent.
                reportError("onCharacteristicWrite", "Failed to write to characteristic: ${characteristic.uuid}", status)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != Profile.uuidRead) {
                reportError("onCharacteristicChanged", "Unexpected change characteristic ${characteristic.uuid}")
                return
            }

            val data: ByteArray? = characteristic.value
            if (data == null) {
                reportError("onCharacteristicChanged", "Missing data in characteristic ${characteristic.uuid}")
                return
            }

            // First packet of a message: payload length is at offset 1, plus a 3 byte header
            if (readLength == 0 && data.size >= ProtocolHeader.length) {
                clearReadBuffer()
                // The length is read as 16 bits at ProtocolHeader.lengthIndex. A negative value or
                // a value over 256 is reported, and the buffer stays empty with readLength at 0.
                val length: Short = data.toInt16(ProtocolHeader.lengthIndex)
                if (length < 0 || length > 256) {
                    reportError("onCharacteristicChanged", "Invalid protocol length $length")
                    return
                }
                // For example, a payload length of 30 with a 3-byte header gives a readLength of
                // 33.
                readLength = length + ProtocolHeader.length
            }

            readBuffer.addAll(data.asList())
            // With a readLength of 33, a 20-byte packet leaves the message waiting, and a
            // following 13-byte packet completes it. Any extra bytes in the last packet stay in
            // the response. A first packet shorter than the header leaves readLength at 0, so it
            // is delivered on its own at once.
            if (readBuffer.size >= readLength) {
                // The copy is taken before the buffer is cleared because the posted lambda runs 50
                // ms later.
                val response: ByteArray = readBuffer.toByteArray()
                clearReadBuffer()
                handler.postDelayed({
                    delegate.onPeripheralDidReceive(this@Peripheral, response)
                }, 50)
            }
        }

        private fun reportError(tag: String, message: String, status: Int) {
            // An empty statusText, from GATT_SUCCESS, adds nothing but the closing parenthesis.
            reportError(tag, "$message ${statusText(status)})")
        }

        private fun reportError(tag: String, message: String) {
            val err = ConnectException(message)
            loge(tag, err)
            handler.post {
                delegate.onPeripheralError(this@Peripheral, err)
            }
        }

        private fun statusText(status: Int): String {
            // Known platform constants are checked first. Other raw codes fall to the inner when,
            // and any unlisted code becomes "Error".
            return when (status) {
                BluetoothGatt.GATT_SUCCESS              -> ""
                BluetoothGatt.GATT_CONNECTION_CONGESTED -> makeError("Connection is congested", status)
                BluetoothGatt.GATT_FAILURE              -> makeError("Error", status)
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> makeError("Request is not supported", status)
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> makeError("Insufficient authentication", status)
                BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> makeError("Insufficient encryption", status)
                BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> makeError("Write operation exceeds the maximum length of the attribute", status)
                133                                     -> makeError("Device not reachable", status)
                else                                    -> {
                    when (status) {
                        1  -> makeError("GATT CONN L2C FAILURE", status)
                        8  -> makeError("GATT CONN TIMEOUT", status)
                        19 -> makeError("GATT CONN TERMINATE PEER USER", status)
                        22 -> makeError("GATT CONN TERMINATE LOCAL HOST", status)
                        62 -> makeError("GATT CONN FAIL ESTABLISH", status)
                        132-> makeError("GATT BUSY", status)
                        else -> makeError("Error", status)
                    }
                }
            }
        }

        private fun makeError(text: String, status: Int): String {
            // For example, status 8 gives "GATT CONN TIMEOUT (0x8)".
            return "$text (0x${status.toString(16)})"
        }

        private fun clearReadBuffer() {
            readBuffer.clear()
            readLength = 0
        }
    }

    /**
     * Returns false without acting if the manager reports this device as anything but disconnected
     * for GATT. attempts is the number of retries after the first failure while connecting.
     */
    fun connect(context: Context, delegate: PeripheralDelegate, attempts: Int = 1): Boolean {
        val state = context.getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT)
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            return false
        }

        // Releases any earlier GATT client before a new one is opened.
        bluetoothGatt?.close()
        writeCharacteristic = null
        readCharacteristic = null
        val appContext: Context = context.applicationContext
        // The application context is kept, because the handler holds it for posted retries.
        bluetoothGattCallback = PeripheralGattHandler(delegate, appContext, attempts)
        // With attempts > 0 the first try is a direct connect (autoConnect false). With attempts
        // <= 0 it waits for the device (autoConnect true).
        return connect(context, attempts <= 0)
    }

    fun disconnect() {
        val gatt: BluetoothGatt? = bluetoothGatt
        if (gatt != null) {
            val read = readCharacteristic
            if (read != null) {
                gatt.setCharacteristicNotification(read, false)
            }
            gatt.disconnect()
        }
        // The state changes immediately, so the later state callback skips the retry path and runs
        // the teardown.
        connectState = PeripheralState.DISCONNECTED
    }

    /**
     * Returns true if the first chunk was queued. Later chunks are sent from onCharacteristicWrite
     * and their results are only reported through onPeripheralError.
     */
    fun send(data: ByteArray): Boolean {
        val gatt: BluetoothGatt? = bluetoothGatt
        val write: BluetoothGattCharacteristic? = writeCharacteristic
        if (connectState != PeripheralState.CONNECTED || gatt == null || write == null) {
            loge("send failed! Not connected")
            return false
        }

        writeIndex = 0
        writeBuffer = data
        stopwatch.restart()
        return sendBuffer(gatt, write)
    }

    private fun connect(context: Context, autoConnect: Boolean): Boolean {
        bluetoothGatt = device.connectGatt(context, autoConnect, bluetoothGattCallback)
        connectState = PeripheralState.CONNECTING
        return bluetoothGatt != null
    }

    // Sends the next chunk (at most 20 bytes) of the write buffer
    private fun sendBuffer(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) : Boolean {
        val maxSize: Int = 20
        val remaining: Int = writeBuffer.size - writeIndex
        // For example, a 45-byte buffer goes out as 20, 20 and 5 bytes.
        val length: Int = if (remaining <= maxSize) remaining else maxSize
        // An empty or fully sent buffer returns true without writing. This ends the acknowledge
        // chain.
        if (length <= 0) {
            return true
        }

        val packet: ByteArray = writeBuffer.copyOfRange(writeIndex, writeIndex + length)
        writeIndex += length
        characteristic.value = packet

        return gatt.writeCharacteristic(characteristic)
    }

}

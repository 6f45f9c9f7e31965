/*
 * Runs BLE scans on the default adapter and reports matching devices to a delegate. startScan puts
 * the delegate on one long-lived callback and starts a low-latency scan, which can be filtered by
 * the profile service UUID. The callback screens each result again, reuses one Peripheral per
 * address and forwards it with its RSSI. retrievePeripheral builds a peripheral straight from an
 * address and does not touch the scan cache.
 */
package com.dorlera.badge.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

open class Central() {

    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    val isEnabled: Boolean
        get() = adapter.isEnabled

    /**
     * A single callback instance is reused across scans, because stopScan must pass the same
     * object that startScan registered.
     */
    private val scanCallback = CentralScanHandler()

    var isScanning = false
        private set

    @Throws(java.net.ConnectException::class)
    fun startScan(delegate: CentralScanDelegate, specificService: Boolean = false) {
        if (!isEnabled) {
            throw java.net.ConnectException("Bluetooth is disabled")
        }

        // Replaces any earlier delegate, so only the most recent caller receives discoveries.
        scanCallback.delegate = delegate
        val bluetoothLeScanner = adapter.bluetoothLeScanner
        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        // Without the service filter, the empty list means no filter at all. isValidDevice still
        // rejects results that lack both the UUID and the manufacturer data.
        bluetoothLeScanner.startScan(
                if (specificService) listOf(ScanFilter.Builder().setServiceUuid(Profile.uuidServiceParcel).build()) else mutableListOf(),
                scanSettings,
                scanCallback)
        isScanning = true
    }

    fun stopScan() {
        isScanning = false
        // Safe call because the platform returns no scanner while Bluetooth is off.
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun retrievePeripheral(address: String): Peripheral {
        val device = adapter.getRemoteDevice(address)
        return Peripheral(device)
    }

    private inner class CentralScanHandler : ScanCallback() {

        /**
         * Keyed by device address and never cleared here, so repeated advertisements from one
         * device yield the same Peripheral object.
         */
        private val cache = hashMapOf<String, Peripheral>()

        var delegate: CentralScanDelegate? = null

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result != null) {
                result.onResult()
            }
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            for (result in results) {
                result.onResult()
            }
        }

        override fun onScanFailed(errorCode: Int) {
            loge("onScanFailed - Error Code: $errorCode")
        }

        private fun ScanResult.onResult() {
            if (!isValidDevice(device, scanRecord)) {
                return
            }

            val address = device.address
            var peripheral = cache[address]
            if (peripheral == null) {
                peripheral = Peripheral(device)
                cache[address] = peripheral
            }
            delegate?.onCentralDidDiscover(peripheral, rssi)
        }

        /**
         * Accepts a result when its record lists the profile service UUID. Failing that, it
         * accepts one that carries manufacturer data under the manufacturer id from Profile.
         */
        private fun isValidDevice(device: BluetoothDevice, record: ScanRecord?) : Boolean {

            // begin with scan record null check
            if (record == null) { // no further information
                return false
            }

            // check service UUID
            val serviceUuids = record.serviceUuids

            if (serviceUuids != null && serviceUuids.any {it == Profile.uuidServiceParcel}) {
                return true
            }

            // iF service UUID validation fails, fall back to manufacturer specific data
            val manufacturerSpecificData = record.getManufacturerSpecificData(Profile.idKapsch)

            return manufacturerSpecificData != null
        }
    }
}

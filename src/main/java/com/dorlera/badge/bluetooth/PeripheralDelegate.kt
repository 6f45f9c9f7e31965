/*
 * Callbacks that Peripheral posts to the main thread; disconnect errors are null after a clean
 * status.
 */
package com.dorlera.badge.bluetooth

interface PeripheralDelegate {
    fun onPeripheralDidConnect(peripheral: Peripheral)
    fun onPeripheralDidDisconnect(peripheral: Peripheral, error: Exception?)
    fun onPeripheralDidReceive(peripheral: Peripheral, data: ByteArray)
    fun onPeripheralError(peripheral: Peripheral, error: Exception?)
}

/*
 * Pairs a Peripheral with an RSSI value, both mutable.
 */
package com.dorlera.badge.bluetooth

data class PeripheralBLE(var peripheral: Peripheral, var rssi: Int)

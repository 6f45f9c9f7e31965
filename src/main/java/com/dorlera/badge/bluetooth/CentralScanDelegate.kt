/*
 * Callback that receives each accepted scan result as a cached peripheral together with its signal
 * strength.
 */
package com.dorlera.badge.bluetooth

interface CentralScanDelegate {
    fun onCentralDidDiscover(peripheral: Peripheral, rssi: Int)
}

/*
 * Process-wide holder of one lazily created Central and a mutable slot for the current transponder
 * peripheral.
 */
package com.dorlera.badge.bluetooth

object Connect {

    // Lazily created shared Central
    private var singleton: Central? = null
    val central: Central
        get() {
            if (singleton == null) {
                singleton = Central()
            }
            // After the first access, every call returns the same instance.
            return singleton!!
        }

    var transponder: Peripheral? = null
}

/*
 * Measures wall-clock time from construction or from the last restart call.
 */
package com.dorlera.badge.bluetooth

class Stopwatch {
    private var startTime: Long = System.currentTimeMillis()
    fun restart() {
        startTime = System.currentTimeMillis()
    }

    /**
     * Converts milliseconds to fractional seconds, e.g. 1500 ms gives 1.5.
     */
    fun getElapsed(): Double {
        return getElapsedMilliseconds() / 1000.0
    }

    /**
     * The difference of System.currentTimeMillis readings, truncated to Int milliseconds.
     */
    fun getElapsedMilliseconds() = (System.currentTimeMillis() - startTime).toInt()
    override fun toString(): String {
        return getElapsedMilliseconds().toString()
    }
}

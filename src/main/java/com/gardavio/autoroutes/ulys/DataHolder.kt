/*
 * Holds mutable state shared through one object: the Capacitor bridge, a navigation flag, stored
 * rects and a bar height.
 */
package com.gardavio.autoroutes.ulys

import android.graphics.RectF
import com.getcapacitor.Bridge

object DataHolder {
    @JvmField
    var htmlNodes: List<RectF> = ArrayList()

    @JvmField
    var statusBarHeight: Int? = null

    @JvmField
    var isNavigationRunning = false

    @JvmField
    var bridge: Bridge? = null
}

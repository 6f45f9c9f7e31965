// Stand-in for Mapbox Navigation SDK 2's sound button (not served): a plain button whose word tells the state.
package com.mapbox.navigation.ui.voice.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MapboxSoundButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    var isMuted = false
        private set

    init { text = "Sound" }

    fun mute(): Boolean = setMuted(true)
    fun unmute(): Boolean = setMuted(false)
    /**
     * duration is ignored; the Mapbox button shows its label for that long.
     */
    fun muteAndExtend(duration: Long): Boolean = setMuted(true)
    fun unmuteAndExtend(duration: Long): Boolean = setMuted(false)

    private fun setMuted(muted: Boolean): Boolean {
        isMuted = muted
        text = if (muted) "Muted" else "Sound"
        return muted
    }
}

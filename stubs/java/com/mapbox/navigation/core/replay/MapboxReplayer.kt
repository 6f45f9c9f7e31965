// Stand-in for Mapbox Navigation SDK 2's replayer (not served): plays its events on the main looper, each at its
// own time after the one before, to the replay location engines that listen.
package com.mapbox.navigation.core.replay

import android.os.Handler
import android.os.Looper
import com.mapbox.navigation.core.replay.history.ReplayEventBase

class MapboxReplayer {
    private val events = mutableListOf<ReplayEventBase>()
    private val handler = Handler(Looper.getMainLooper())
    private var index = 0
    private var playing = false
    internal val listeners = mutableListOf<(ReplayEventBase) -> Unit>()

    fun pushEvents(events: List<ReplayEventBase>) = apply { this.events.addAll(events) }

    fun clearEvents() {
        events.clear()
        index = 0
    }

    fun seekTo(replayEvent: ReplayEventBase) {
        index = events.indexOf(replayEvent).coerceAtLeast(0)
    }

    /** The first event is played after this call returns. */
    fun play() {
        if (playing) return
        playing = true
        handler.post(::playNext)
    }

    fun stop() {
        playing = false
        handler.removeCallbacksAndMessages(null)
    }

    fun finish() {
        stop()
        clearEvents()
    }

    private fun playNext() {
        if (!playing || index >= events.size) {
            playing = false
            return
        }
        val event = events[index++]
        listeners.toList().forEach { it(event) }
        if (index < events.size) {
            handler.postDelayed(::playNext, ((events[index].eventTimestamp - event.eventTimestamp) * 1000).toLong())
        } else {
            playing = false
        }
    }
}

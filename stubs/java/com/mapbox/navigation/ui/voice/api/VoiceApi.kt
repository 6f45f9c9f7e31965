// Stand-in for Mapbox Navigation SDK 2's speech API and voice player (not served): the announcement is the
// instruction's text; the player keeps its volume and the announcement it last played.
package com.mapbox.navigation.ui.voice.api

import android.content.Context
import com.mapbox.api.directions.v5.models.VoiceInstructions
import com.mapbox.bindgen.Expected
import com.mapbox.navigation.ui.base.util.MapboxNavigationConsumer
import com.mapbox.navigation.ui.voice.model.SpeechAnnouncement
import com.mapbox.navigation.ui.voice.model.SpeechError
import com.mapbox.navigation.ui.voice.model.SpeechValue
import com.mapbox.navigation.ui.voice.model.SpeechVolume

class MapboxSpeechApi(context: Context, val accessToken: String?, val language: String) {
    fun generate(voiceInstruction: VoiceInstructions, consumer: MapboxNavigationConsumer<Expected<SpeechError, SpeechValue>>) {
        consumer.accept(Expected.value(SpeechValue(SpeechAnnouncement(voiceInstruction.announcement().orEmpty()))))
    }

    fun clean(announcement: SpeechAnnouncement) {}

    fun cancel() {}
}

class MapboxVoiceInstructionsPlayer(context: Context, val accessToken: String?, val language: String) {
    var volume = SpeechVolume(1f)
        private set
    var lastPlayed: SpeechAnnouncement? = null
        private set

    fun play(announcement: SpeechAnnouncement, consumer: MapboxNavigationConsumer<SpeechAnnouncement>) {
        lastPlayed = announcement
        // Calls back at once and nothing is spoken; the Mapbox player calls back when playback
        // ends.
        consumer.accept(announcement)
    }

    fun volume(state: SpeechVolume) {
        volume = state
    }

    fun shutdown() {}
}

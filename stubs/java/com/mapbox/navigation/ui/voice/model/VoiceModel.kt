// Stand-in for Mapbox Navigation SDK 2's voice model (not served).
package com.mapbox.navigation.ui.voice.model

class SpeechVolume(val level: Float)

class SpeechAnnouncement(val announcement: String)

class SpeechValue(val announcement: SpeechAnnouncement)

class SpeechError(val errorMessage: String, val fallback: SpeechAnnouncement)

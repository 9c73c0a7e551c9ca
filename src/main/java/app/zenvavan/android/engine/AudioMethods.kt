package app.zenvavan.android.engine

import android.media.AudioAttributes
import android.media.MediaRecorder

/** The ways the engine can reach call audio; the screens and settings name them by index. */
object AudioMethods {
    /** Capture of the far end: the audio sources that may carry a call, in order of preference. */
    val CAPTURE = listOf(
        "voice_call" to MediaRecorder.AudioSource.VOICE_CALL,
        "voice_downlink" to MediaRecorder.AudioSource.VOICE_DOWNLINK,
        "voice_communication" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    )

    /** Injection towards the far end: the playback usages that may reach the call's uplink. */
    val INJECT = listOf(
        "voice_communication" to AudioAttributes.USAGE_VOICE_COMMUNICATION,
        "media" to AudioAttributes.USAGE_MEDIA,
    )
}

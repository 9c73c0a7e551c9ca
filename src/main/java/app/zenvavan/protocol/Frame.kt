package app.zenvavan.protocol

import org.json.JSONObject

/**
 * One frame as FrameReader gives it: type 1 is JSON, 2 is audio, 3 is raw data.
 */
sealed class Frame {
    class Json(val message: JSONObject) : Frame()

    /** 16-bit PCM samples with the sender's sequence number. */
    class Audio(val pcm: ShortArray, val seq: Int) : Frame()

    class Data(val bytes: ByteArray) : Frame()
}

/*
 * Decodes length-prefixed frames from a buffered DataInputStream into Frame values. Each frame is
 * a big-endian int length that counts one type byte plus the body, then the type byte, then the
 * body. While cipher is set, every frame must be type 4; its body is opened with GCM, and the
 * plaintext's first byte is the real type. The type then selects a JSON, audio or raw data frame.
 */
package app.zenvavan.protocol

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONObject

class FrameReader {
    val input: Any

    @Volatile
    var cipher: FrameCipher? = null

    constructor() {
        this.input = CopyOnWriteArraySet<Any>()
    }

    constructor(stream: InputStream) {
        this.input = DataInputStream(if (stream is BufferedInputStream) stream else BufferedInputStream(stream, 8192))
    }

    @Throws(IOException::class)
    fun read(): Frame {
        // The length counts the type byte, so a length of 5 means one type byte and a 4-byte body.
        val frameLength = (input as DataInputStream).readInt()
        if (frameLength < 1 || frameLength > 65553) {
            throw IOException("bad frame length $frameLength")
        }
        var type = (input as DataInputStream).readUnsignedByte()
        var body = ByteArray(frameLength - 1)
        (input as DataInputStream).readFully(body)
        val cipher = this.cipher
        // Rejects a plain frame while a cipher is set, and a type-4 frame while none is, so the
        // two modes never mix.
        if ((type == 4) != (cipher != null)) {
            throw IOException("frame type $type out of place")
        }
        if (cipher != null) {
            val gcm = cipher.cipher as Cipher
            // The nonce comes from the current counter, which then increments, so frames must be
            // opened in the order they were sealed; a bad tag makes doFinal throw.
            gcm.init(Cipher.DECRYPT_MODE, cipher.key as SecretKeySpec, GCMParameterSpec(128, FrameCipher.nonce(cipher.counter++)))
            val decrypted = gcm.doFinal(body)
            if (decrypted.size == 0) {
                throw IOException("empty sealed frame")
            }
            type = decrypted[0].toInt() and 255
            body = decrypted.copyOfRange(1, decrypted.size)
        } else if (frameLength > 65536) {
            throw IOException("bad frame length $frameLength")
        }
        when (type) {
            1 -> return Frame.Json(JSONObject(String(body, Charsets.UTF_8)))
            2 -> {
                if (body.size < 4) {
                    throw IOException("short audio frame")
                }
                val buffer = ByteBuffer.wrap(body)
                val seq = buffer.int
                // The sequence number is read big-endian and the samples little-endian; a 9-byte
                // body gives the sequence number plus two samples, and its odd last byte is
                // dropped.
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                val sampleCount = (body.size - 4) / 2
                val samples = ShortArray(sampleCount) { buffer.short }
                return Frame.Audio(samples, seq)
            }
            3 -> return Frame.Data(body)
            else -> throw IOException("unknown frame type $type")
        }
    }
}

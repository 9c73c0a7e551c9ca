/*
 * Encodes JSON, audio and raw payloads into the frame layout that FrameReader expects, through a
 * buffered DataOutputStream. The send methods build a payload and pass it to write under a lock on
 * this writer. While cipher is set, write seals the type byte and payload together and sends them
 * as a type-4 frame.
 */
package app.zenvavan.protocol

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONObject

class FrameWriter(stream: OutputStream) {
    var cipher: FrameCipher? = null
    var audioSeq = 0
    val output: DataOutputStream

    init {
        this.output = DataOutputStream(if (stream is BufferedOutputStream) stream else BufferedOutputStream(stream, 8192))
    }

    fun send(message: JSONObject) {
        sendJson(message.toString())
    }

    fun sendJson(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        synchronized(this) {
            write(1, bytes.size, bytes)
        }
    }

    fun sendAudio(samples: ShortArray) {
        val size = samples.size
        val buffer = ByteBuffer.allocate(size * 2 + 4)
        synchronized(this) {
            // The sequence number is incremented under the lock, so it follows the order frames
            // reach the stream; three samples give a 10-byte body and a frame length of 11.
            buffer.putInt(audioSeq++)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            repeat(size) { i ->
                buffer.putShort(samples[i])
            }
            write(2, buffer.capacity(), buffer.array())
        }
    }

    fun write(type: Int, length: Int, data: ByteArray) {
        val cipher = this.cipher
        val out = output
        if (cipher == null) {
            // The length includes the type byte, matching the header check in FrameReader.
            out.writeInt(length + 1)
            out.writeByte(type)
            out.write(data, 0, length)
        } else {
            // The real type is sealed along with the data, so the outer header only ever shows
            // type 4.
            val blob = ByteArrayOutputStream(length + 1)
            blob.write(type)
            blob.write(data, 0, length)
            val plain = blob.toByteArray()
            val gcm = cipher.cipher as Cipher
            gcm.init(Cipher.ENCRYPT_MODE, cipher.key as SecretKeySpec, GCMParameterSpec(128, FrameCipher.nonce(cipher.counter++)))
            val sealed = gcm.doFinal(plain)
            out.writeInt(sealed.size + 1)
            out.writeByte(4)
            out.write(sealed)
        }
        // Flushes after every frame, so a frame does not wait in the buffer.
        out.flush()
    }

    fun send(type: String, vararg fields: Pair<String, Any?>) {
        val message = JSONObject().put("t", type)
        for ((key, value) in fields) {
            // A null value is stored as JSONObject.NULL so the key stays in the message; for
            // example, send("ping", "id" to null) yields {"t":"ping","id":null}.
            message.put(key, value ?: JSONObject.NULL)
        }
        send(message)
    }
}

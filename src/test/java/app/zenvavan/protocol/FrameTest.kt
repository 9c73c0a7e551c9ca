/*
 * Checks the frame format end to end: FrameWriter writes into a byte buffer and FrameReader reads
 * the same bytes back, with a FrameCipher built from the same key on both sides when frames are
 * sealed. The round trip covers JSON messages, audio frames with their sequence numbers and raw
 * data frames. The other tests check that sealed and plain frames refuse each other, that one
 * changed byte fails with a GeneralSecurityException, and that hand-built headers are decoded or
 * refused.
 */
package app.zenvavan.protocol

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.spec.SecretKeySpec

class FrameTest {
    /**
     * A fixed 32-byte AES key (bytes 0 to 31), so the writer's and the reader's ciphers are built
     * from the same key.
     */
    private fun key() = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

    private fun writeAll(cipher: FrameCipher?, block: FrameWriter.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        // The cipher is set before the block runs, so every frame in one buffer is either sealed
        // or plain.
        FrameWriter(out).apply { this.cipher = cipher; block() }
        return out.toByteArray()
    }

    private fun checkRoundTrip(sealed: Boolean) {
        val bytes = writeAll(if (sealed) FrameCipher(key()) else null) {
            // A null value comes back as JSONObject.NULL rather than a missing field, and the
            // first argument comes back under "t".
            send("hello", "v" to 2, "name" to null)
            sendAudio(shortArrayOf(1, -2, 300))
            sendAudio(shortArrayOf(7))
            // Type 3 with length 3 sends only the first three of the four bytes, so 9, 8, 7 is
            // what is read back.
            write(3, 3, byteArrayOf(9, 8, 7, 6))
        }
        val reader = FrameReader(ByteArrayInputStream(bytes)).apply { if (sealed) cipher = FrameCipher(key()) }
        val hello = (reader.read() as Frame.Json).message
        assertEquals("hello", hello.getString("t"))
        assertEquals(2, hello.getInt("v"))
        assertEquals(JSONObject.NULL, hello.get("name"))
        val first = reader.read() as Frame.Audio
        assertArrayEquals(shortArrayOf(1, -2, 300), first.pcm)
        // Audio sequence numbers count from 0 per writer, so the second audio frame reads back as
        // 1.
        assertEquals(0, first.seq)
        assertEquals(1, (reader.read() as Frame.Audio).seq)
        assertArrayEquals(byteArrayOf(9, 8, 7), (reader.read() as Frame.Data).bytes)
    }

    @Test
    fun typedFramesRoundTrip() = checkRoundTrip(sealed = false)

    @Test
    fun sealedFramesRoundTrip() = checkRoundTrip(sealed = true)

    @Test
    fun sealedAndPlainFramesAreNotMixed() {
        val plain = writeAll(null) { send("ping") }
        // A reader with a cipher must refuse a plain frame, and one without a cipher must refuse a
        // sealed one.
        val reader = FrameReader(ByteArrayInputStream(plain)).apply { cipher = FrameCipher(key()) }
        assertThrows(IOException::class.java) { reader.read() }

        val sealed = writeAll(FrameCipher(key())) { send("ping") }
        assertThrows(IOException::class.java) { FrameReader(ByteArrayInputStream(sealed)).read() }

        // Bumping the last byte leaves the frame readable but fails the check with a
        // GeneralSecurityException rather than an IOException.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        val tampered = FrameReader(ByteArrayInputStream(sealed)).apply { cipher = FrameCipher(key()) }
        assertThrows(GeneralSecurityException::class.java) { tampered.read() }
    }

    @Test
    fun oddAudioBytesAndBadFramesAreHandled() {
        val odd = ByteArrayOutputStream().also { DataOutputStream(it).apply {
            // Length 10 covers the type byte, the 4-byte sequence number and 5 PCM bytes.
            writeInt(10); writeByte(2); writeInt(5); write(byteArrayOf(1, 0, 2, 0, 3))
        } }.toByteArray()
        val audio = FrameReader(ByteArrayInputStream(odd)).read() as Frame.Audio
        assertEquals(5, audio.seq)
        // PCM is little-endian, so 1,0 gives 1 and 2,0 gives 2, and the odd trailing byte 3 is
        // dropped.
        assertArrayEquals(shortArrayOf(1, 2), audio.pcm)

        // The headers are a zero length, a length of 70000, an audio frame of length 3 (too short
        // for its 4-byte sequence number after the type byte) and an unknown type 9. The eight
        // bytes after each are more than the short cases' bodies need.
        for ((length, type) in listOf(0 to 1, 70000 to 1, 3 to 2, 2 to 9)) {
            val bad = ByteArrayOutputStream().also { DataOutputStream(it).apply {
                writeInt(length); writeByte(type); write(ByteArray(8))
            } }.toByteArray()
            assertThrows(IOException::class.java) { FrameReader(ByteArrayInputStream(bad)).read() }
        }
    }
}

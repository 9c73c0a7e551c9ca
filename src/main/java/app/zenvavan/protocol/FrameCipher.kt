package app.zenvavan.protocol

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for one direction of a link. Each sealed frame takes the next counter value as its
 * nonce, so reader and writer must count in step.
 */
class FrameCipher(val key: SecretKeySpec) {
    val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    var counter = 0L

    companion object {
        /** 12 bytes: four zero bytes, then the counter big-endian. */
        fun nonce(counter: Long): ByteArray = ByteBuffer.allocate(12).putLong(4, counter).array()
    }
}

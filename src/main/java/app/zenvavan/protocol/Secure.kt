package app.zenvavan.protocol

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The pairing-key handshake. Both ends prove they hold the same key without sending it, then
 * each direction gets its own AES-GCM key:
 *
 * client → server  hello {t: hello, v: 2, role, nonce, ...}   (plain)
 * server → client  {t: challenge, nonce}                      (plain), or a refusal
 * client → server  {t: proof, proof}                          (plain)
 * server → client  {t: proof, proof}                          (plain), or a refusal
 *
 * and every frame after that is sealed. The keys come from HKDF-SHA256 over the shared key, with
 * both nonces as the salt and the hello's fields in the info, so a changed hello fails the proofs.
 * The client proves first, so a device without the key learns nothing from the server.
 */
object Secure {
    /** The protocol version a hello carries. */
    const val VERSION = 2

    /** What serverHandshake returns when the client's proof does not match the key. */
    const val WRONG_KEY = "wrong pairing key"

    private val random = SecureRandom()

    /**
     * Sends [hello] with [role] and a fresh nonce, answers the challenge and checks the server's
     * proof; on return both ciphers are set. A refusal or a failed proof throws.
     */
    @Throws(IOException::class)
    fun clientHandshake(reader: FrameReader, writer: FrameWriter, key: ByteArray, role: String, hello: JSONObject) {
        val ours = ByteArray(16).also(random::nextBytes)
        hello.put("t", "hello").put("v", VERSION).put("role", role).put("nonce", encode(ours))
        writer.send(hello)
        val challenge = answer(reader)
        val theirs = decode(challenge.optString("nonce"))
        if (challenge.optString("t") != "challenge" || theirs == null) throw IOException("expected a challenge")
        val keys = Keys(key, ours, theirs, hello)
        writer.send(JSONObject().put("t", "proof").put("proof", encode(keys.expand("client proof"))))
        val proof = answer(reader)
        if (proof.optString("t") != "proof" || !MessageDigest.isEqual(keys.expand("server proof"), decode(proof.optString("proof")))) {
            throw IOException("the other device doesn't hold this pairing key")
        }
        reader.cipher = FrameCipher(keys.aes("server to client"))
        writer.cipher = FrameCipher(keys.aes("client to server"))
    }

    /**
     * The server's half, for a hello already read. Returns why the client is refused, or null once
     * both ciphers are set; the refusal itself is left to the caller, unsealed.
     */
    @Throws(IOException::class)
    fun serverHandshake(hello: JSONObject, reader: FrameReader, writer: FrameWriter, key: ByteArray): String? {
        val theirs = decode(hello.optString("nonce")) ?: return "the hello has no nonce"
        val ours = ByteArray(16).also(random::nextBytes)
        writer.send(JSONObject().put("t", "challenge").put("nonce", encode(ours)))
        val proof = (reader.read() as? Frame.Json)?.message
        if (proof?.optString("t") != "proof") return "expected a proof"
        val keys = Keys(key, theirs, ours, hello)
        if (!MessageDigest.isEqual(keys.expand("client proof"), decode(proof.optString("proof")))) return WRONG_KEY
        writer.send(JSONObject().put("t", "proof").put("proof", encode(keys.expand("server proof"))))
        // The proof went out plain; everything after it is sealed.
        reader.cipher = FrameCipher(keys.aes("client to server"))
        writer.cipher = FrameCipher(keys.aes("server to client"))
        return null
    }

    /**
     * The stored pairing key (Base64, URL-safe or not, padding optional) as bytes; null when there
     * is none or it is not a key of at least 16 bytes.
     */
    fun pairingKeyBytes(key: String?): ByteArray? {
        if (key.isNullOrBlank()) return null
        return decode(key.trim().replace('-', '+').replace('_', '/'))?.takeIf { it.size >= 16 }
    }

    /** A tag that names a pairing to the push relay without giving the key away. */
    fun pushTag(key: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(key, "zenvavan push tag".toByteArray()).copyOf(16))

    /** Reads the next frame of the handshake; a refusal ("reject" or "error") throws its reason. */
    private fun answer(reader: FrameReader): JSONObject {
        val message = (reader.read() as? Frame.Json)?.message ?: throw IOException("expected a JSON frame")
        val why = when (message.optString("t")) {
            "reject" -> message.optString("why")
            "error" -> message.optString("msg", message.optString("code"))
            else -> return message
        }
        // The server only knows the proof was wrong; seen from here, this phone has the wrong key.
        throw IOException(if (why == WRONG_KEY) "this phone doesn't hold the pairing key" else why)
    }

    private class Keys(key: ByteArray, client: ByteArray, server: ByteArray, hello: JSONObject) {
        // HKDF-Extract with both nonces as the salt.
        private val prk = hmac(client + server, key)
        // The hello's fields in key order, so both ends read the same text from their own object.
        private val transcript = hello.keys().asSequence().sorted().joinToString("\n") { "$it=${hello.get(it)}" }

        /** HKDF-Expand to one 32-byte block. */
        fun expand(label: String): ByteArray = hmac(prk, "$label\n$transcript".toByteArray() + 1)

        fun aes(label: String) = SecretKeySpec(expand(label), "AES")
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(text) }.getOrNull()?.takeIf { it.isNotEmpty() }
}

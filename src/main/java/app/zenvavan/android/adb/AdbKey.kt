/*
 * Loads or creates this client's 2048-bit RSA key and derives the two identities adbd checks: the
 * adb-format public key sent during RSA auth, and a self-signed X.509 certificate offered during
 * TLS. The constructor works in a fixed order. It gets or creates an AES-GCM key in the
 * AndroidKeyStore, then decrypts the stored private key with it, or generates a new one and stores
 * it. It then rebuilds the public key from the modulus, and finally hand-encodes and signs the
 * certificate with der(). sslContext and adbPublicKey are lazy and read these fields after
 * construction, and the key manager answers only for the single alias it chooses itself.
 */
package app.zenvavan.android.adb

import android.content.Context
import android.content.ContextWrapper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * The RSA key adbd knows this client by. The private key is kept in shared preferences, encrypted with an AES key
 * from the AndroidKeyStore; the public key is published in adb's little-endian RSA format.
 */
internal class AdbKey(context: ContextWrapper) {
    /**
     * Rebuilt from the private key's modulus, because only the private key is stored.
     */
    private val publicKey: RSAPublicKey

    /**
     * Read by AdbClient for raw RSA auth signing and by keyManager during the TLS handshake.
     */
    val privateKey: RSAPrivateKey

    private val certificate: X509Certificate

    // adb's public key format: adbd's little-endian RSA key struct, Base64-encoded, followed by the key name.
    val adbPublicKey: ByteArray by lazy {
        val n = publicKey.modulus
        val r = BigInteger.ZERO.setBit(32)
        // n0Inv is -n⁻¹ mod 2^32, which exists because an RSA modulus is odd. For example, if n ≡
        // 3 mod 2^32, the inverse is 0xAAAAAAAB and toInt() of its negation gives 0x55555555.
        val n0Inv = n.remainder(r).modInverse(r).negate()
        val n0Int = n0Inv.toInt()
        // rr is (2^2048)² mod n.
        val rr = BigInteger.ZERO.setBit(RSA_SIZE_BITS).modPow(BigInteger.valueOf(2), n)

        // The buffer holds 256*2+12 = 524 bytes: the word count (64), n0Inv, 64 modulus words, 64
        // rr words and the public exponent.
        val bytes = ByteBuffer.allocate(RSA_SIZE_BYTES * 2 + 12).order(ByteOrder.LITTLE_ENDIAN).run {
            putInt(RSA_SIZE_BYTES / 4)
            putInt(n0Int)
            val modulusWords = n.littleEndianWords()
            // Only the first 64 entries of each word list are written, so each list must hold at
            // least that many.
            for (i in 0 until RSA_SIZE_BYTES / 4) putInt(modulusWords[i])
            val rrWords = rr.littleEndianWords()
            for (i in 0 until RSA_SIZE_BYTES / 4) putInt(rrWords[i])
            // The F4 exponent 65537 fits in an int.
            putInt(publicKey.publicExponent.toInt())
            array()
        }

        // The space-separated name is appended after the NO_WRAP Base64 text. name is declared
        // below, but this lazy block only runs after construction, when name is already set.
        android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP) + " $name".toByteArray()
    }

    private val name = "zenvavan"

    /** TLS context that presents the self-signed certificate for this key. */
    val sslContext: SSLContext by lazy {
        SSLContext.getInstance("").apply {
            init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())
        }
    }

    init {
        val preferences = context.getSharedPreferences("", Context.MODE_PRIVATE)

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
        // An existing AES key under this alias is reused, so a stored private key stays
        // decryptable across runs; otherwise a 256-bit GCM key is created.
        val keyStoreKey = keyStore.getKey(KEY_STORE_KEY_ALIAS, null) ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        ).run {
            init(
                KeyGenParameterSpec.Builder(
                    KEY_STORE_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).run {
                    setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    setKeySize(256)
                    build()
                }
            )
            generateKey()
        }
        privateKey = run {
            val str = preferences.getString(ADB_KEY_PREFERENCES_KEY, null)
            if (str != null) {
                try {
                    // The stored value is a 12-byte IV followed by the GCM ciphertext and its
                    // 128-bit tag, all in Base64.
                    val buffer = Base64.decode(str, Base64.NO_WRAP)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                        init(
                            Cipher.DECRYPT_MODE,
                            keyStoreKey,
                            GCMParameterSpec(128, buffer, 0, 12)
                        )
                    }
                    // Decryption starts at offset 12; a wrong key, a bad tag or corrupt PKCS#8
                    // data throws, and the catch below lets the code fall through to generating a
                    // new key.
                    return@run KeyFactory.getInstance("RSA")
                        .generatePrivate(PKCS8EncodedKeySpec(cipher.doFinal(buffer, 12, buffer.size - 12)))
                            as RSAPrivateKey
                } catch (t: Throwable) {
                    // An unreadable stored key falls through to generating a new one.
                }
            }
            ((KeyPairGenerator.getInstance("RSA").apply {
                initialize(RSAKeyGenParameterSpec(RSA_SIZE_BITS, RSAKeyGenParameterSpec.F4))
            }.generateKeyPair().private) as RSAPrivateKey).also {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, keyStoreKey)
                }
                // The value stored is the IV that the keystore chose at init followed by the
                // ciphertext, the same layout the decrypt path reads. apply() writes it
                // asynchronously.
                preferences.edit().putString(
                    ADB_KEY_PREFERENCES_KEY,
                    Base64.encodeToString(cipher.iv + cipher.doFinal(it.encoded), Base64.NO_WRAP)
                ).apply()
            }
        }
        // The exponent is taken as F4 rather than read from the stored key, matching how the key
        // pair is generated above.
        publicKey =
            KeyFactory.getInstance("RSA").generatePublic(
                RSAPublicKeySpec(
                    privateKey.modulus,
                    RSAKeyGenParameterSpec.F4
                )
            ) as RSAPublicKey
        val sigAlgSeq = der(0x30, der(0x06, byteArrayOf()) + byteArrayOf())
        val rdnSeq = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf()) + der(0x0C, "00".toByteArray()))))
        // The to-be-signed body is serial, algorithm, issuer, a validity pair (UTCTime then
        // GeneralizedTime), subject and SubjectPublicKeyInfo; issuer and subject are the same
        // rdnSeq, which makes the certificate self-signed.
        val tbs = der(
            0x30,
            der(0x02, byteArrayOf()) + sigAlgSeq + rdnSeq +
                der(
                    0x30,
                    (der(0x17, "".toByteArray())) + der(0x18, "".toByteArray())
                ) +
                rdnSeq + publicKey.encoded
        )
        val signature = Signature.getInstance("").apply {
            initSign(privateKey)
            update(tbs)
        }.sign()
        // Self-signed certificate for this key, used as the TLS client certificate.
        certificate =
            CertificateFactory.getInstance("").generateCertificate(
                der(0x30, tbs + sigAlgSeq + der(0x03, byteArrayOf(0) + signature)).inputStream()
            ) as X509Certificate
    }

    // Accepts every certificate chain; adbd's certificate is not verified here.
    private val trustManager = object : X509ExtendedTrustManager() {
        override fun getAcceptedIssuers() = run { arrayOf<X509Certificate>() }

        override fun checkClientTrusted(
            certs: Array<out X509Certificate>,
            auth: String
        ) {
        }

        override fun checkServerTrusted(
            certs: Array<out X509Certificate>,
            auth: String
        ) {
        }

        override fun checkClientTrusted(
            certs: Array<out X509Certificate>,
            auth: String,
            eng: SSLEngine
        ) {
        }

        override fun checkServerTrusted(
            certs: Array<out X509Certificate>,
            auth: String,
            eng: SSLEngine
        ) {
        }

        override fun checkClientTrusted(
            certs: Array<out X509Certificate>,
            auth: String,
            sock: Socket?
        ) {
        }

        override fun checkServerTrusted(
            certs: Array<out X509Certificate>,
            auth: String,
            sock: Socket?
        ) {
        }
    }

    /**
     * Exposes one key under KEY_ALIAS: chooseClientAlias picks it whenever the offered key types
     * include RSA, and only that alias gets a chain or a private key. The server-side methods
     * return null.
     */
    private val keyManager =
        object : X509ExtendedKeyManager() {
            override fun getCertificateChain(alias: String?) = if (alias == KEY_ALIAS) {
                arrayOf(certificate)
            } else {
                null
            }

            override fun chooseClientAlias(
                keyTypes: Array<out String>,
                principals: Array<out Principal>?,
                socket: Socket?,
            ) = if (keyTypes.contains("RSA")) {
                KEY_ALIAS
            } else {
                null
            }

            // Returns null rather than listing KEY_ALIAS; the handshake reaches the key through
            // chooseClientAlias.
            override fun getClientAliases(
                keyType: String?,
                principals: Array<out Principal>?
            ) = null

            override fun getPrivateKey(alias: String?) = if (alias == KEY_ALIAS) {
                privateKey
            } else {
                null
            }

            override fun getServerAliases(
                keyType: String,
                principals: Array<out Principal>?
            ) = null

            override fun chooseServerAlias(
                keyType: String,
                principals: Array<out Principal>?,
                socket: Socket?
            ) = null
        }

    companion object {
        private const val KEY_STORE_KEY_ALIAS = "zenvavan_adbkey_encryption"

        private const val ADB_KEY_PREFERENCES_KEY = "adbkey"

        /**
         * A name used only between the methods of keyManager; it is not an AndroidKeyStore entry.
         */
        private const val KEY_ALIAS = "key"

        private const val RSA_SIZE_BITS = 2048

        private const val RSA_SIZE_BYTES = RSA_SIZE_BITS / 8

        // Padding block placed before the auth token when it is signed with raw RSA.
        val PADDING = byteArrayOf(0x00, 0x01) + ByteArray(0xDA) { 0xFF.toByte() } + byteArrayOf() + byteArrayOf()

        // Minimal DER encoding of one tag-length-value; lengths up to 0xFFFF.
        private fun der(tag: Int, content: ByteArray) = ByteArrayOutputStream().apply {
            write(tag)
            when {
                content.size < 0x80 -> write(content.size)
                content.size < 0x100 -> {
                    write(0x81)
                    write(content.size)
                }
                else -> {
                    write(0x82)
                    write(content.size shr 8)
                    write(content.size and 0xFF)
                }
            }
            write(content)
        }.toByteArray()
    }
}

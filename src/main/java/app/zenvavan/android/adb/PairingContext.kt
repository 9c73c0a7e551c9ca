/*
 * Wraps a native pairing context held as an opaque pointer. create() returns null when native
 * construction gives 0. The instance then exposes its own message, accepts the peer's message in
 * initCipher, and encrypts or decrypts, with null on failure. close() passes the pointer to
 * nativeDestroy.
 */
package app.zenvavan.android.adb

class PairingContext private constructor(private val ptr: Long) : AutoCloseable {

    /**
     * Fetched once at construction and cached for the object's lifetime.
     */
    val msg: ByteArray = nativeMsg(ptr)

    fun initCipher(theirMsg: ByteArray): Boolean = nativeInitCipher(ptr, theirMsg)
    fun encrypt(data: ByteArray): ByteArray? = nativeEncrypt(ptr, data)
    fun decrypt(data: ByteArray): ByteArray? = nativeDecrypt(ptr, data)

    override fun close() = nativeDestroy(ptr)

    companion object {
        // Runs when the companion initializes, so the library is loaded before the first native
        // call.
        init {
            System.loadLibrary("adbpairing")
        }

        fun create(password: ByteArray): PairingContext? {
            val p = nativeConstruct(password)
            return if (p == 0L) null else PairingContext(p)
        }

        @JvmStatic private external fun nativeConstruct(password: ByteArray): Long
        @JvmStatic private external fun nativeMsg(ptr: Long): ByteArray
        @JvmStatic private external fun nativeInitCipher(ptr: Long, theirMsg: ByteArray): Boolean
        @JvmStatic private external fun nativeEncrypt(ptr: Long, data: ByteArray): ByteArray?
        @JvmStatic private external fun nativeDecrypt(ptr: Long, data: ByteArray): ByteArray?
        @JvmStatic private external fun nativeDestroy(ptr: Long)
    }
}

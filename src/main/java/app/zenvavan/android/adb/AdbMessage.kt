package app.zenvavan.android.adb

import java.math.BigInteger

/** One adb protocol message: a 24-byte header (command, two arguments, data length, data sum, magic) and its data. */
internal class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val dataLength: Int,
    val dataCrc32: Int,
    val magic: Int,
    val data: ByteArray?,
) {
    /** A message to send: the header's length, sum and magic follow from [data]. */
    constructor(command: Int, arg0: Int, arg1: Int, data: ByteArray?) : this(
        command, arg0, arg1, data?.size ?: 0, data?.sumOf { it.toInt() and 0xFF } ?: 0, command.inv(), data,
    )

    /** A message whose data is [text], ended by a zero byte as adbd expects. */
    constructor(command: Int, arg0: Int, arg1: Int, text: String) : this(command, arg0, arg1, "$text\u0000".toByteArray())
}

/** The number's 32-bit words, least significant first, at least the 64 of a 2048-bit key. */
internal fun BigInteger.littleEndianWords(): IntArray {
    val words = IntArray(maxOf((bitLength() + 31) / 32, 64))
    var rest = this
    val mask = BigInteger.valueOf(0xFFFFFFFFL)
    for (i in words.indices) {
        words[i] = rest.and(mask).toInt()
        rest = rest.shiftRight(32)
    }
    return words
}

/*
 * Speaks the adb wire protocol to adbd over one TCP socket, and connect() must finish before
 * shell() is called. connect() sends CNXN and then either upgrades the same socket to TLS when
 * adbd answers STLS, or answers an AUTH challenge with a raw RSA signature and, if that is not
 * accepted, the public key. Every message passes through write() and read(), which frame a 24-byte
 * little-endian header plus payload on whichever streams are current. After TLS, both methods use
 * the encrypted streams with no other change. shell() then runs one stream at a time and drains it
 * until adbd closes it.
 */
package app.zenvavan.android.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.net.ssl.SSLSocket

/**
 * A minimal adb client: connect, TLS or RSA auth, and one shell command at a time. No multiplexing and no
 * concurrent sessions. All calls are blocking.
 */
internal class AdbClient(
    private val host: String,
    private val port: Int,
    private val key: AdbKey,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
) : Closeable {
    private val socket = Socket()
    /**
     * Null until connect() opens the socket; read() and write() throw "not connected" while these
     * are null, and after STLS both are replaced by the TLS streams.
     */
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    /**
     * Kept only so close() can shut the TLS layer before the raw socket.
     */
    private var tls: SSLSocket? = null

    /** Which step the handshake is in; may be read from another thread. */
    @Volatile
    var stage = "tcp"
        private set

    /** CONNECT, then TLS (wireless debugging) or RSA-auth (classic TCP). Throws [AdbConnectException] on failure. */
    fun connect() {
        try {
            stage = "tcp"
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket.tcpNoDelay = true
            // The read timeout bounds every blocking readFully, so a silent adbd surfaces as a
            // timeout IOException, which connect() wraps with the current stage.
            socket.soTimeout = readTimeoutMs
            input = DataInputStream(socket.getInputStream())
            output = DataOutputStream(socket.getOutputStream())

            stage = "first reply"
            write(AdbMessage(A_CNXN, A_VERSION, A_MAXDATA, "host::"))
            var reply = read()
            when (reply.command) {
                A_STLS -> {
                    stage = "tls handshake"
                    // STLS is echoed back before the handshake starts on the same TCP connection;
                    // autoClose=true on the next line makes closing the SSLSocket also close the
                    // underlying socket.
                    write(AdbMessage(A_STLS, A_VERSION, 0, null as ByteArray?))
                    val sslSocket = key.sslContext.socketFactory.createSocket(socket, host, port, true) as SSLSocket
                    sslSocket.startHandshake()
                    tls = sslSocket
                    input = DataInputStream(sslSocket.inputStream)
                    output = DataOutputStream(sslSocket.outputStream)
                    stage = "after tls"
                    // The CNXN that completes the connection now arrives through the swapped TLS
                    // streams.
                    reply = read()
                }
                A_AUTH -> {
                    stage = "rsa auth"
                    // Sign the auth token with raw RSA over the fixed padding block.
                    val signature = Cipher.getInstance("RSA/ECB/NoPadding").run {
                        init(Cipher.ENCRYPT_MODE, key.privateKey)
                        // The padding block followed by the token from the AUTH reply forms one
                        // input, and NoPadding encryption with the private key is the raw RSA
                        // operation that adbd verifies as a signature.
                        update(AdbKey.PADDING)
                        doFinal(reply.data)
                    }
                    write(AdbMessage(A_AUTH, 2, 0, signature))
                    val next = read()
                    // Any reply other than CNXN means the signature was not accepted, so the
                    // adb-format public key is offered with arg0 3 and the next reply is judged
                    // below.
                    if (next.command != A_CNXN) {
                        write(AdbMessage(A_AUTH, 3, 0, key.adbPublicKey))
                        reply = read()
                    } else {
                        reply = next
                    }
                }
            }
            // An unexpected first reply skips both branches above, so a direct CNXN is accepted
            // and anything else is refused here.
            if (reply.command != A_CNXN) throw IOException("adbd refused the connection")
        } catch (e: IOException) {
            // The error message is prefixed with the stage, for example "tls handshake:
            // SSLHandshakeException <message>", and is cut to 120 characters.
            throw AdbConnectException("$stage: ${e.javaClass.simpleName}${e.message?.let { " $it" }.orEmpty()}".take(120), e)
        }
    }

    /**
     * Each close has its own catch so a failure on the TLS layer still lets the raw socket be
     * closed.
     */
    override fun close() {
        try {
            tls?.close()
        } catch (e: Throwable) {
        }
        try {
            socket.close()
        } catch (e: Throwable) {
        }
    }

    private fun read(): AdbMessage {
        val input = input ?: throw IOException("not connected")
        // The header holds six little-endian ints, in the order command, arg0, arg1, payload
        // length, checksum, magic.
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).also { input.readFully(it.array()) }
        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        val dataLength = header.int
        val dataCrc32 = header.int
        val magic = header.int
        // The length is checked before allocating, so at most 1 shl 20 = 1,048,576 payload bytes
        // are ever read.
        if (dataLength < 0 || dataLength > 1 shl 20) throw IOException("bad adb message length")
        val data = ByteArray(dataLength).also { input.readFully(it) }
        val message = AdbMessage(command, arg0, arg1, dataLength, dataCrc32, magic, data)
        // The magic must be the bitwise NOT of the command; for example, command 0 requires magic
        // -1.
        if (command != magic.inv()) throw IOException("bad adb message magic")
        // The checksum is the plain sum of unsigned bytes; for example, payload 0x01 0xFF sums to
        // 256. Empty payloads skip the check.
        if (dataLength != 0 && data.sumOf { it.toInt() and 0xFF } != dataCrc32) throw IOException("bad adb message checksum")
        return message
    }

    /** Sends `shell:<command>`, collects the output, and acknowledges each chunk until adbd closes the stream. */
    fun shell(command: String): String {
        val output = StringBuilder()
        // Local stream id 1 is used for the only open stream, and each acknowledgement below
        // echoes adbd's id from the message's arg0 as its arg1.
        write(AdbMessage(A_OPEN, 1, 0, "shell:$command"))
        var reply = read()
        when (reply.command) {
            A_OKAY -> {
                while (true) {
                    val message = read()
                    when (message.command) {
                        // Ack every chunk back to adbd.
                        A_WRTE -> {
                            // Chunks are appended in arrival order; each one is acknowledged with
                            // OKAY so that adbd sends the next.
                            message.data?.let { output.append(String(it)) }
                            write(AdbMessage(A_OKAY, 1, message.arg0, null as ByteArray?))
                        }
                        A_CLSE -> {
                            write(AdbMessage(A_CLSE, 1, message.arg0, null as ByteArray?))
                            break
                        }
                        else -> throw IOException("unexpected adb message")
                    }
                }
            }
            // If adbd refuses the open with CLSE, the close is acknowledged and an empty string is
            // returned; any other reply also returns "" without an error.
            A_CLSE -> write(AdbMessage(A_CLSE, 1, reply.arg0, null as ByteArray?))
            else -> Unit
        }
        return output.toString()
    }

    private fun write(message: AdbMessage) {
        val output = output ?: throw IOException("not connected")
        val data = message.data
        // Header fields are written exactly as stored in the message; the buffer is the 24-byte
        // header plus the payload, or the header alone when the payload is null.
        val buffer = ByteBuffer.allocate(24 + (data?.size ?: 0)).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(message.command)
            .putInt(message.arg0)
            .putInt(message.arg1)
            .putInt(message.dataLength)
            .putInt(message.dataCrc32)
            .putInt(message.magic)
        if (data != null) buffer.put(data)
        output.write(buffer.array())
        output.flush()
    }

    private companion object {
        // adb command words: their four ASCII letters read as a little-endian int.
        const val A_CNXN = 0x4e584e43
        const val A_STLS = 0x534c5453
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257

        /**
         * Sent as arg0 and arg1 of the CNXN that starts connect().
         */
        const val A_VERSION = 0x01000000
        const val A_MAXDATA = 4096
    }
}

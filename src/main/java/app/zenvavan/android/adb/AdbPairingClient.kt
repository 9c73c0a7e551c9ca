/*
 * Runs one pairing exchange with a local adbd over TLS on 127.0.0.1. pair() connects, wraps the
 * socket in TLS from the key's SSL context, and sends and receives one SPAKE2 packet. It then
 * sends and receives one encrypted peer-info packet. The order is fixed, because encrypt and
 * decrypt need the cipher that initCipher builds from the peer's SPAKE2 message. Every packet is
 * framed by writePacket and readPacket.
 */
package app.zenvavan.android.adb

import android.net.ssl.SSLSockets
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLSocket

/**
 * Client for Android 11+ wireless debugging pairing. It derives the SPAKE2
 * password from the pairing code plus the TLS exported keying material
 * (label "adb-label" with a trailing NUL), then sends the RSA public key
 * to adbd as encrypted peer info.
 */
internal class AdbPairingClient(
    @JvmField val port: Int,
    @JvmField val code: String,
    @JvmField val key: AdbKey,
    @JvmField val timeoutMs: Int,
) {

    fun pair() {
        // A positive timeoutMs limits both the connect and each blocking read; zero or a negative
        // value sets no timeout here.
        val raw = if (timeoutMs > 0) {
            Socket().apply {
                connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
                soTimeout = timeoutMs
            }
        } else {
            Socket("127.0.0.1", port)
        }

        // use closes the plain socket on every exit, including exceptions thrown during the
        // handshake or the exchange.
        raw.use { sock ->
            sock.tcpNoDelay = true
            // With autoClose true, closing the TLS socket also closes the socket beneath it.
            val ssl = key.sslContext.socketFactory.createSocket(sock, "127.0.0.1", port, true) as SSLSocket
            ssl.startHandshake()

            val input = DataInputStream(ssl.inputStream)
            val output = DataOutputStream(ssl.outputStream)

            val keyingMaterial = SSLSockets.exportKeyingMaterial(ssl, "adb-label\u0000", null, 64)
                ?: throw AdbPairingException("no keying material")
            // Example: code "123456" gives its 6 UTF-8 bytes followed by the 64 exported bytes, 70
            // bytes in all.
            val password = code.toByteArray(Charsets.UTF_8) + keyingMaterial

            val ctx = PairingContext.create(password) ?: throw AdbPairingException("SPAKE2 failed")
            ctx.use {
                writePacket(output, TYPE_SPAKE2, it.msg)
                // A false result means the two sides did not derive matching keys, so it is
                // reported as a wrong code.
                if (!it.initCipher(readPacket(input, TYPE_SPAKE2))) {
                    throw AdbPairingException("wrong pairing code")
                }

                // peerInfo is always PAYLOAD_SIZE bytes: one type byte, then the key resized by
                // copyOf to PAYLOAD_SIZE - 1 bytes, zero-padded if shorter and truncated if
                // longer.
                val peerInfo = ByteBuffer.allocate(PAYLOAD_SIZE).order(ByteOrder.BIG_ENDIAN).apply {
                    put(0) // peer info type byte, followed by the public key
                    put(key.adbPublicKey.copyOf(PAYLOAD_SIZE - 1)) // last byte of the buffer stays zero
                }.array()
                val encrypted = it.encrypt(peerInfo) ?: throw AdbPairingException("encrypt failed")
                writePacket(output, TYPE_PEER_INFO, encrypted)

                // A decrypt failure also means the passwords differed, so it is reported the same
                // way as a failed initCipher.
                val reply = it.decrypt(readPacket(input, TYPE_PEER_INFO)) ?: throw AdbPairingException("wrong pairing code")
                if (reply.size != PAYLOAD_SIZE) throw AdbPairingException("bad peer info")
            }
            ssl.close()
        }
    }

    companion object {
        private const val TYPE_SPAKE2: Byte = 0
        private const val TYPE_PEER_INFO: Byte = 1
        private const val PAYLOAD_SIZE = 8192
        /**
         * readPacket rejects any length above this before allocating, so a bad header cannot force
         * a large buffer.
         */
        private const val MAX_PAYLOAD = 16384

        @JvmStatic
        fun writePacket(out: DataOutputStream, type: Byte, payload: ByteArray) {
            val header = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
            // Example: a 32-byte payload of type 1 gets the header bytes 01 01 00 00 00 20.
            header.put(1).put(type).putInt(payload.size)
            out.write(header.array())
            out.write(payload)
            out.flush()
        }

        @JvmStatic
        fun readPacket(input: DataInputStream, expectedType: Byte): ByteArray {
            val header = ByteArray(6)
            input.readFully(header)
            val buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
            val version = buf.get()
            val type = buf.get()
            val length = buf.int
            // The payload is read only after version, type and a length in 1..MAX_PAYLOAD all
            // check out.
            if (version.toInt() != 1 || type != expectedType || length <= 0 || length > MAX_PAYLOAD) {
                throw AdbPairingException("unexpected pairing packet")
            }
            return ByteArray(length).also { input.readFully(it) }
        }
    }
}

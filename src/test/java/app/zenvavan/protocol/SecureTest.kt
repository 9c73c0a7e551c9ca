/*
 * Runs the pairing handshake over real loopback sockets. A server thread reads the client's hello,
 * passes it to Secure.serverHandshake and either sends a plain reject frame or runs the test's own
 * exchange, while the test thread calls Secure.clientHandshake. The tests check that paired sides
 * then trade sealed frames with a separate key in each direction, that a wrong key is refused on
 * both ends, that a server unable to make the proof is refused, and which pairing key texts are
 * accepted.
 */
package app.zenvavan.protocol

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

class SecureTest {
    /**
     * Pairing key text in URL-safe Base64; the last test expects it to give 32 bytes.
     */
    private val bridgeKey = "q3Vh1z0-mO_7xkP2aLr9cT4wYb8nEe6uJs5dGf1hKiA"

    /** A server as FrameServer runs one: read the hello, hand it to Secure, send any refusal plain. */
    private fun serve(key: ByteArray, then: (FrameReader, FrameWriter) -> Unit): Pair<Int, Future<String?>> {
        // Port 0 takes any free port, and the socket listens on loopback only with a backlog of
        // one.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Accepting on another thread lets the test thread dial; the Future gives the handshake
        // error, or null once the server's steps have run.
        val done = Executors.newSingleThreadExecutor().submit(Callable {
            // The listening socket closes after the one accept, and the connection closes when the
            // block ends.
            server.use { server.accept() }.use { s ->
                s.soTimeout = 5000
                val reader = FrameReader(s.getInputStream())
                val writer = FrameWriter(s.getOutputStream())
                val hello = (reader.read() as Frame.Json).message
                val error = Secure.serverHandshake(hello, reader, writer, key)
                if (error != null) writer.send("reject", "why" to error) else then(reader, writer)
                error
            }
        })
        // The socket is already listening, so the client can connect before accept runs.
        return server.localPort to done
    }

    private fun dial(port: Int): Triple<Socket, FrameReader, FrameWriter> {
        val s = Socket()
        s.connect(InetSocketAddress("127.0.0.1", port), 3000)
        s.soTimeout = 5000
        return Triple(s, FrameReader(s.getInputStream()), FrameWriter(s.getOutputStream()))
    }

    @Test
    fun pairedPhonesShakeHandsAndExchangeSealedFrames() {
        // The server echoes the client's first frame type under "device", reverses the audio and
        // appends 5 to the data.
        val (port, server) = serve(Secure.pairingKeyBytes(bridgeKey)!!) { reader, writer ->
            val hello = (reader.read() as Frame.Json).message
            writer.send("hello", "v" to 2, "device" to hello.getString("t"))
            val audio = reader.read() as Frame.Audio
            writer.sendAudio(audio.pcm.reversedArray())
            val data = reader.read() as Frame.Data
            val reply = data.bytes + 5
            synchronized(writer) { writer.write(3, reply.size, reply) }
        }
        val (socket, reader, writer) = dial(port)
        socket.use {
            val hello = JSONObject().put("name", "Pixel").put("platform", "android").put("device", "d-1")
            // The client installs its ciphers only once both proofs check out.
            Secure.clientHandshake(reader, writer, Secure.pairingKeyBytes(bridgeKey)!!, "main", hello)
            writer.send("ping", "n" to 1)
            assertEquals("ping", (reader.read() as Frame.Json).message.getString("device"))
            writer.sendAudio(shortArrayOf(1, 2, 3))
            val audio = reader.read() as Frame.Audio
            assertArrayEquals(shortArrayOf(3, 2, 1), audio.pcm)
            // Handshake frames do not use audio sequence numbers, so the first audio frame after
            // the handshake is 0.
            assertEquals(0, audio.seq)
            synchronized(writer) { writer.write(3, 1, byteArrayOf(1)) }
            assertArrayEquals(byteArrayOf(1, 5), (reader.read() as Frame.Data).bytes)
            // Waits for the server thread; null means serverHandshake accepted the client.
            assertNull(server.get())
            // Sealed from the first frame after the proofs, in each direction with its own key.
            assertEquals(3L, writer.cipher!!.counter)
            assertEquals(3L, reader.cipher!!.counter)
            // The two directions must use different keys.
            assertEquals(false, writer.cipher!!.key.encoded.contentEquals(reader.cipher!!.key.encoded))
        }
    }

    @Test
    fun wrongKeyIsRefusedOnBothEnds() {
        // The server's own exchange is empty because the handshake is expected to fail first.
        val (port, server) = serve(Secure.pairingKeyBytes(bridgeKey)!!) { _, _ -> }
        val (socket, reader, writer) = dial(port)
        socket.use {
            // Any 32 bytes other than the pairing key.
            val other = ByteArray(32) { 7 }
            val e = assertThrows(IOException::class.java) {
                Secure.clientHandshake(reader, writer, other, "main", JSONObject().put("name", "Pixel"))
            }
            // The exact message is checked, so rewording it in Secure breaks this test.
            assertEquals("this phone doesn't hold the pairing key", e.message)
            // The server side reports Secure.WRONG_KEY through the Future, after sending its plain
            // reject.
            assertEquals(Secure.WRONG_KEY, server.get())
            // No cipher is left on the client reader after a failed handshake.
            assertNull(reader.cipher)
        }
    }

    @Test
    fun serverWithoutTheKeyIsRefusedByTheClient() {
        // A server that answers the challenge step but cannot make the proof.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Follows the message order with a challenge carrying a 16-byte nonce and a 32-byte proof,
        // neither made with the pairing key.
        val impostor = Executors.newSingleThreadExecutor().submit {
            server.use { server.accept() }.use { s ->
                val reader = FrameReader(s.getInputStream())
                val writer = FrameWriter(s.getOutputStream())
                reader.read()
                writer.send(JSONObject().put("t", "challenge").put("nonce", Base64.getEncoder().encodeToString(ByteArray(16))))
                reader.read()
                writer.send(JSONObject().put("t", "proof").put("proof", Base64.getEncoder().encodeToString(ByteArray(32))))
            }
        }
        val (socket, reader, writer) = dial(server.localPort)
        socket.use {
            val e = assertThrows(IOException::class.java) {
                Secure.clientHandshake(reader, writer, Secure.pairingKeyBytes(bridgeKey)!!, "link", JSONObject())
            }
            assertEquals("the other device doesn't hold this pairing key", e.message)
            // A refused server leaves the client writer without a cipher.
            assertNull(writer.cipher)
        }
        // get() rethrows anything that failed on the impostor thread.
        impostor.get()
    }

    @Test
    fun pairingKeyTextIsBase64OfSixteenBytesOrMore() {
        val urlSafe = Secure.pairingKeyBytes(bridgeKey)!!
        assertEquals(32, urlSafe.size)
        // Standard Base64 with + and /, padding and surrounding whitespace gives the same bytes as
        // the URL-safe text.
        assertArrayEquals(urlSafe, Secure.pairingKeyBytes(" " + bridgeKey.replace('-', '+').replace('_', '/') + "=\n"))
        // Each bad text gives null: null, empty, blank, characters outside Base64, and seven
        // characters that decode to only 5 bytes, under sixteen.
        for (bad in listOf(null, "", "  ", "not base64!", "c2hvcnQ")) assertNull(bad, Secure.pairingKeyBytes(bad))
    }
}

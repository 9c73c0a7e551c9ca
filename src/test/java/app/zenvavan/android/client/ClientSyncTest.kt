package app.zenvavan.android.client

import android.os.Looper
import android.security.keystore.AndroidKeyStoreStandIn
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The second phone as ClientService starts it, paired and pointed at a bridge on this machine's
 * loopback, which answers with the pairing-key handshake and the bridge's frames.
 */
@RunWith(RobolectricTestRunner::class)
class ClientSyncTest {
    private val key = ByteArray(32) { (it * 7).toByte() }
    private val bridge = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val received = LinkedBlockingQueue<JSONObject>()
    private val linked = CountDownLatch(1)
    @Volatile private lateinit var writer: FrameWriter

    private val bridgeThread = thread(name = "test-bridge") {
        runCatching {
            bridge.accept().use { socket ->
                val reader = FrameReader(socket.getInputStream())
                val w = FrameWriter(socket.getOutputStream())
                val hello = (reader.read() as Frame.Json).message
                check(Secure.serverHandshake(hello, reader, w, key) == null)
                w.send(JSONObject().put("t", "hello").put("device", "Bridge phone")
                    .put("features", JSONArray(listOf("sms", "calllog", "contacts"))))
                writer = w
                linked.countDown()
                while (true) (reader.read() as? Frame.Json)?.let { received.put(it.message) }
            }
        }
    }

    @After
    fun close() {
        Client.link?.running = false
        bridge.close()
    }

    /** Runs the main thread's queue until [probe] gives a value. */
    private fun <T> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $what within 15 s")
    }

    private fun frame(type: String): JSONObject = await(type) {
        generateSequence { received.poll() }.firstOrNull { it.optString("t") == type }
    }

    private fun <T> store(block: ClientStore.() -> T): T = runBlocking { Client.store.read(block) }

    @Test
    fun linkedPhoneMirrorsTheBridgesFramesIntoClientDbAndSendsTextsAsFrames() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        ClientPrefs(app).apply {
            pairingKey = Base64.getEncoder().encodeToString(key)
            hosts = listOf(bridge.inetAddress.hostAddress!!)
            shared.edit().putInt("port", bridge.localPort).commit()
        }
        Robolectric.buildService(ClientService::class.java).create()
        await("link") { linked.await(20, TimeUnit.MILLISECONDS).takeIf { it } }

        // The first sync asks for every text, the whole call log and the contacts.
        assertEquals(true, frame("sms_sync").optBoolean("full"))
        assertEquals(true, frame("calllog_sync").optBoolean("full"))
        frame("contacts_sync")
        fun text(id: String, address: String, body: String, time: Long, box: String) = JSONObject()
            .put("id", id).put("address", address).put("body", body).put("time", time).put("box", box)
        writer.send(JSONObject().put("t", "sms_batch").put("more", false).put("total", 3).put("messages", JSONArray(listOf(
            text("101", "+98 912 345 6789", "Hi there", 1000, "in").put("name", "Sara").put("read", false).put("sim", 0),
            text("102", "09123456789", "On my way", 2000, "out").put("status", "sent"),
            text("103", "5555", "Sale today", 1500, "in").put("read", true)))))
        writer.send(JSONObject().put("t", "calllog_batch").put("more", false).put("calls", JSONArray().put(JSONObject()
            .put("number", "+989123456789").put("name", "Sara").put("time", 3000).put("duration", 42).put("type", "in").put("sim", 0))))
        writer.send(JSONObject().put("t", "contacts_batch").put("more", false).put("contacts", JSONArray().put(JSONObject()
            .put("id", "7").put("name", "Sara").put("numbers", JSONArray().put(JSONObject().put("number", "+98 912 345 6789").put("label", "mobile"))))))
        writer.send(JSONObject().put("t", "sms_removed").put("ids", JSONArray().put("103")))

        await("removal") { store { conversations() }.takeIf { it.size == 1 } }
        await("first sync's end") { ClientSync.progress == null && store { contacts() }.isNotEmpty() }
        // Both spellings of Sara's number meet in one conversation, with her unread text counted.
        val chat = store { conversations() }.single()
        assertEquals("9123456789", chat.key)
        assertEquals("On my way" to 1, chat.last.body to chat.unread)
        assertEquals("Sara", chat.name)
        assertEquals(listOf(CallEntry("+989123456789", "Sara", 3000, 42, "in", 0)), store { calls(10) })
        assertEquals(listOf(Contact("Sara", listOf("+98 912 345 6789" to "mobile"), "7")), store { contacts() })

        // A text written here goes to the bridge as sms_send, and shows as sending until it reports.
        ClientSync.send("+98 912 345 6789", "See you", 1, null)
        val send = frame("sms_send")
        assertEquals(listOf("+98 912 345 6789", "See you", 1), listOf(send.getString("to"), send.getString("body"), send.getInt("sim")))
        val sent = await("the sending row") { store { conversations() }.single().last.takeIf { it.body == "See you" } }
        assertEquals("ref:" + send.getString("ref") to "sending", sent.id to sent.status)
    }
}

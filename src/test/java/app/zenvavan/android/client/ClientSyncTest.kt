/*
 * Runs ClientService against the loopback bridge through one full first sync and checks what lands
 * in the client's store. The test answers the client's three sync requests with text, call log and
 * contact batches, then removes one text and waits for the store to settle. It then checks how two
 * spellings of one number group into a single conversation. Last, it checks that a text sent from
 * this phone becomes an sms_send frame and a pending row.
 */
package app.zenvavan.android.client

import app.zenvavan.android.client.LoopbackBridge.Companion.await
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

/** The second phone as ClientService starts it, paired with a bridge on this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
class ClientSyncTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 7).toByte() })

    @After
    fun close() = bridge.close()

    /**
     * Runs a read block on Client.store and blocks until it returns, so plain assertions and await
     * blocks can query the store.
     */
    private fun <T> store(block: ClientStore.() -> T): T = runBlocking { Client.store.read(block) }

    @Test
    fun linkedPhoneMirrorsTheBridgesFramesIntoClientDbAndSendsTextsAsFrames() {
        bridge.pair(RuntimeEnvironment.getApplication())
        Robolectric.buildService(ClientService::class.java).create()

        // The first sync asks for every text, the whole call log and the contacts.
        assertEquals(true, bridge.frame("sms_sync").optBoolean("full"))
        assertEquals(true, bridge.frame("calllog_sync").optBoolean("full"))
        bridge.frame("contacts_sync")
        fun text(id: String, address: String, body: String, time: Long, box: String) = JSONObject()
            .put("id", id).put("address", address).put("body", body).put("time", time).put("box", box)
        // Three texts: Sara's unread incoming 101, the outgoing 102 to 09123456789, and the read
        // 103 from 5555.
        bridge.send(JSONObject().put("t", "sms_batch").put("more", false).put("total", 3).put("messages", JSONArray(listOf(
            text("101", "+98 912 345 6789", "Hi there", 1000, "in").put("name", "Sara").put("read", false).put("sim", 0),
            text("102", "09123456789", "On my way", 2000, "out").put("status", "sent"),
            text("103", "5555", "Sale today", 1500, "in").put("read", true)))))
        bridge.send(JSONObject().put("t", "calllog_batch").put("more", false).put("calls", JSONArray().put(JSONObject()
            .put("number", "+989123456789").put("name", "Sara").put("time", 3000).put("duration", 42).put("type", "in").put("sim", 0))))
        bridge.send(JSONObject().put("t", "contacts_batch").put("more", false).put("contacts", JSONArray().put(JSONObject()
            .put("id", "7").put("name", "Sara").put("numbers", JSONArray().put(JSONObject().put("number", "+98 912 345 6789").put("label", "mobile"))))))
        // Removing 103 leaves only the two texts of Sara's number, so one conversation should
        // remain.
        bridge.send(JSONObject().put("t", "sms_removed").put("ids", JSONArray().put("103")))

        // The conversation count falling to one shows the removal was applied.
        await("removal") { store { conversations() }.takeIf { it.size == 1 } }
        // The sync counts as finished once ClientSync.progress is null and contacts have been
        // stored.
        await("first sync's end") { (ClientSync.progress == null && store { contacts() }.isNotEmpty()).takeIf { it } }
        // Both spellings of Sara's number meet in one conversation, with her unread text counted.
        val chat = store { conversations() }.single()
        // +98 912 345 6789 and 09123456789 both give the key 9123456789.
        assertEquals("9123456789", chat.key)
        // The latest text by time is the outgoing 102 at 2000, ahead of 101 at 1000. Only 101 is
        // unread, so unread is 1.
        assertEquals("On my way" to 1, chat.last.body to chat.unread)
        assertEquals("Sara", chat.name)
        // calls(10) returns the single mirrored call with every field of the frame, its sim of 0
        // included.
        assertEquals(listOf(CallEntry("+989123456789", "Sara", 3000, 42, "in", 0)), store { calls(10) })
        assertEquals(listOf(Contact("Sara", listOf("+98 912 345 6789" to "mobile"), "7")), store { contacts() })

        // A text written here goes to the bridge as sms_send, and shows as sending until it reports.
        ClientSync.send("+98 912 345 6789", "See you", 1, null)
        val send = bridge.frame("sms_send")
        // The SIM slot 1 passed to send comes back as the frame's sim field.
        assertEquals(listOf("+98 912 345 6789", "See you", 1), listOf(send.getString("to"), send.getString("body"), send.getInt("sim")))
        val sent = await("the sending row") { store { conversations() }.single().last.takeIf { it.body == "See you" } }
        // The row's id is ref: followed by the frame's ref, and its status stays sending.
        assertEquals("ref:" + send.getString("ref") to "sending", sent.id to sent.status)
    }
}

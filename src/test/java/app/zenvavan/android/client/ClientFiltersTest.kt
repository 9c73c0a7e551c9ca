/*
 * Drives blocking and pinning from the second phone, with the test itself sending every filters
 * frame. Each action sends a filters_set request built from the filters the client last stored.
 * The test then sends the updated frame back and waits for Client.store to hold it. Finally it
 * checks, through PhoneKey, that a stored number matches other spellings of it.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.mutableStateOf
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Blocking a sender from the second phone: the bridge keeps the list and echoes it back. */
@RunWith(RobolectricTestRunner::class)
class ClientFiltersTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 31).toByte() })

    @After
    fun close() = bridge.close()

    /**
     * Only the blocked list varies: spam is on, hidden is off and no chat is pinned.
     */
    private fun filters(blocked: List<String>) = JSONObject().put("t", "filters").put("blocked", JSONArray(blocked))
        .put("spam", true).put("hidden", false).put("pinned", JSONArray())

    @Test
    fun blockingAndPinningAskTheBridgeAndItsEchoCoversEverySpellingOfTheNumber() {
        bridge.pair(RuntimeEnvironment.getApplication())
        Robolectric.buildService(ClientService::class.java).create()
        // Reading sms_sync shows the service has linked before any filters are sent.
        bridge.frame("sms_sync")
        bridge.send(filters(listOf("5555")))
        // takeIf returns null until the blocked list is non-empty, which is the point where the
        // pushed frame has been stored.
        val before = await("the bridge's filters") { PhoneKey.filtersFrom(Client.store.filters).takeIf { it.blocked.isNotEmpty() } }

        var done = false
        val menu = mutableStateOf(true)
        // The request appends the chat's second value, +989123456789, after the 5555 already
        // blocked.
        ToggleBlockAction(Route.Chat("9123456789", "+989123456789"), false, before, { done = true }, menu).invoke()
        val asked = bridge.frame("filters_set").getJSONArray("blocked")
        assertEquals(listOf("5555", "+989123456789"), List(asked.length()) { asked.getString(it) })
        // After invoking the action, the done callback has run and the menu state has been set to
        // false.
        assertEquals(true to false, done to menu.value)

        bridge.send(filters(listOf("5555", "+989123456789")))
        val after = await("the echo") { PhoneKey.filtersFrom(Client.store.filters).takeIf { it.blocked.size == 2 } }
        // The stored +989123456789 also blocks the spelling 0912 345 6789.
        assertEquals(true, after.isBlocked("0912 345 6789"))

        // Pinning asks for the pinned list with the chat; unpinning, under any spelling, without it.
        PinToggleAction(Route.Chat("Sara", "+98 912 000 0002"), false, menu, 1).invoke()
        val pinned = bridge.frame("filters_set").getJSONArray("pinned")
        assertEquals(listOf("+98 912 000 0002"), List(pinned.length()) { pinned.getString(it) })
        // Echoing the requested pinned array back gives the next toggle a stored pin to remove.
        bridge.send(filters(listOf("5555", "+989123456789")).put("pinned", pinned))
        await("the pinned chat") { PhoneKey.filtersFrom(Client.store.filters).pinned.takeIf { it.isNotEmpty() } }
        PinToggleAction(Route.Chat("Sara", "09120000002"), true, menu, 1).invoke()
        // Unpinning under 09120000002 empties the list, although the pin was stored as +98 912 000
        // 0002.
        assertEquals(0, bridge.frame("filters_set").getJSONArray("pinned").length())
    }
}

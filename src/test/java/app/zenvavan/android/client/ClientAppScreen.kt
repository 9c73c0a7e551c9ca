/*
 * Builds the second phone's app, ready for taps, over a LoopbackBridge. init pairs the link, lets
 * the shadow Telecom accept call requests and starts ClientService. It waits for the sms_sync
 * frame, sends text, contact and filter batches, and blocks until the client store holds four
 * conversations and a pinned filter; only then does it launch MainActivity in the client role. The
 * helpers read the unmerged Compose semantics tree: shown polls, rendering each time, until a text
 * or content description appears; tap presses and releases at its centre; type sets a field's
 * text.
 */
package app.zenvavan.android.client

import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zenvavan.android.MainActivity
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/**
 * The second phone's app as the launcher starts it (MainActivity in the second phone's role), linked
 * to [bridge] and with client.db filled through the link as ClientSync fills it: Ali (pinned),
 * Sara (a contact), a spam sender and a blocked one.
 */
class ClientAppScreen(private val bridge: LoopbackBridge) {
    val app = RuntimeEnvironment.getApplication()!!
    val activity: MainActivity
    val scene: ImageComposeScene

    init {
        bridge.pair(app)
        // With ALLOW_ALL, the shadow Telecom accepts the app's call requests rather than refusing
        // them.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        Robolectric.buildService(ClientService::class.java).create()
        // frame takes the client's sms_sync request off the link, so the batches below answer a
        // sync the client has already asked for.
        bridge.frame("sms_sync")
        fun text(id: String, address: String, body: String, time: Long) = JSONObject()
            .put("id", id).put("address", address).put("body", body).put("time", time).put("box", "in").put("read", false)
        // A total of 4 and more=false put the whole sync into this one batch, with times rising
        // from 1000 to 5000.
        bridge.send(JSONObject().put("t", "sms_batch").put("more", false).put("total", 4).put("messages", JSONArray(listOf(
            text("1", "+98 912 000 0001", "Hello from Ali", 1000).put("name", "Ali"),
            text("2", "+98 912 000 0002", "Lunch?", 3000).put("name", "Sara"),
            text("3", "5555", "لغو11 offers today", 4000),
            text("4", "+98 912 000 0004", "Blocked text", 5000).put("name", "Reza")))))
        bridge.send(JSONObject().put("t", "contacts_batch").put("more", false).put("contacts", JSONArray().put(JSONObject()
            .put("id", "7").put("name", "Sara").put("numbers", JSONArray().put(JSONObject().put("number", "+98 912 000 0002").put("label", "mobile"))))))
        bridge.send(JSONObject().put("t", "filters").put("spam", true).put("blocked", JSONArray().put("+989120000004"))
            .put("pinned", JSONArray().put("+98 912 000 0001")))
        // await repeats until the block gives non-null; takeIf gives null until exactly four
        // conversations are stored.
        await("the mirrored texts") { runBlocking { Client.store.read { conversations() } }.takeIf { it.size == 4 } }
        await("the filters") { PhoneKey.filtersFrom(Client.store.filters).pinned.takeIf { it.isNotEmpty() } }
        // The launcher starts the app, in the role this phone chose.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "client").commit()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        scene = activity.composeScene!!
    }

    /**
     * Unmerged nodes keep each text and each editable field on its own node.
     */
    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * toMap keeps the last pair for a repeated key, so a text shown twice maps to the bounds of
     * its later node in traversal order.
     */
    fun texts(): Map<String, Rect> = nodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot } }.toMap()

    /** Waits until [text] shows, as text or as an icon's description, and gives where. */
    fun shown(text: String): Rect = await(text) {
        scene.render()
        // A text must equal a node's text exactly; otherwise any node whose content description
        // list contains it is used.
        texts()[text] ?: nodes().firstOrNull { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }?.boundsInRoot
    }

    fun tap(text: String) {
        // boundsInRoot is in root coordinates, the same ones the scene's pointer events take.
        val at = shown(text).center
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
        scene.render()
    }

    /** Types [text] into the [index]th text field. */
    fun type(index: Int, text: String) {
        // index counts only fields with SetText, in traversal order; the call replaces the field's
        // whole text, and a bad index throws.
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        scene.render()
    }
}

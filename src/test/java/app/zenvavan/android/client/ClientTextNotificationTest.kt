/*
 * Sends one incoming text through the bridge to a running ClientService and works the posted
 * notification as the system would. The notification is found by the tag 9123456789, the chat key
 * of +989123456789, with id 60. Its actions are reply, mark read and copy code, the last naming
 * the code 48213 from the body. The reply action's intent is filled with a RemoteInput result and
 * handed to ClientActionReceiver; the test then checks that the reply is sent, the text marked
 * read and the notification removed.
 */
package app.zenvavan.android.client

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import app.zenvavan.android.R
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
import org.robolectric.Shadows.shadowOf

/** A new text on the bridge, as the linked second phone notifies it and answers from the notification. */
@RunWith(RobolectricTestRunner::class)
class ClientTextNotificationTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 13).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun newTextIsNotifiedAndItsReplyActionSendsThroughTheBridgeAndMarksItRead() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        Robolectric.buildService(ClientService::class.java).create()
        bridge.frame("sms_sync")

        bridge.send(JSONObject().put("t", "sms").put("message", JSONObject().put("id", "201").put("address", "+989123456789")
            .put("name", "Sara").put("body", "Your code is 48213").put("time", 5000).put("box", "in").put("read", false)))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification is found by tag and id together; here the tag is the chat key.
        val posted = await("the text's notification") { manager.getNotification("9123456789", 60) }
        assertEquals(listOf(app.getString(R.string.client_reply), app.getString(R.string.client_mark_read),
            app.getString(R.string.client_copy_code_n, "48213")), posted.actions.map { it.title.toString() })

        // The user types a reply under the notification; the system fills it into the reply intent.
        val reply = posted.actions[0]
        // The saved intent is copied so that RemoteInput can add its results to it.
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // addResultsToIntent copies only the bundle entries whose keys match the action's remote
        // inputs, so the key reply must be the one the action declares.
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence("reply", "Thanks") })
        ClientActionReceiver().onReceive(app, intent)

        val send = bridge.frame("sms_send")
        assertEquals("+989123456789" to "Thanks", send.getString("to") to send.getString("body"))
        // The read frame carries the number 201, not the string "201" the text arrived with;
        // comparing JSON text tells the two apart.
        assertEquals(JSONArray().put(201).toString(), bridge.frame("sms_read").getJSONArray("ids").toString())
        // takeIf gives null while the notification is still posted, so await returns only once it
        // has been cancelled.
        await("the notification going") { (manager.getNotification("9123456789", 60) == null).takeIf { it } }
    }
}

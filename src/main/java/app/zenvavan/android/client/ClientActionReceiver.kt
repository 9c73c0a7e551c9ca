/*
 * Dispatches notification actions by intent action. A reply sends the text and marks its
 * conversation read. Read marks a conversation read, and copy puts a code on the clipboard. The
 * call actions reject the call, or reject or answer a second call. Unknown actions do nothing.
 */
package app.zenvavan.android.client

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

/** Handles notification actions. */
class ClientActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs before the dispatch so that every branch below finds Client initialized.
        Client.init(context)
        when (intent.action) {
            "app.zenvavan.android.client.REPLY" -> {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString()
                val addr = intent.getStringExtra("app.zenvavan.android.client.ADDRESS")
                val conversation = intent.getStringExtra("app.zenvavan.android.client.CONVERSATION")
                // Blank or missing text, or a missing address, sends nothing and leaves the
                // conversation unread.
                if (!text.isNullOrBlank() && addr != null) {
                    // A negative or absent SIM extra becomes null; for example, the default -1
                    // sends with no SIM chosen.
                    ClientSync.send(addr, text, intent.getIntExtra("app.zenvavan.android.client.SIM", -1).takeIf { it >= 0 }, null)
                    conversation?.let { ClientSync.markRead(it) } // reply implies read
                }
            }
            "app.zenvavan.android.client.READ" -> intent.getStringExtra("app.zenvavan.android.client.CONVERSATION")?.let { ClientSync.markRead(it) }
            "app.zenvavan.android.client.COPY" -> intent.getStringExtra("app.zenvavan.android.client.CODE")?.let {
                context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("Zenvavan", it))
            }
            "app.zenvavan.android.client.DECLINE" -> Client.reject()
            "app.zenvavan.android.client.DECLINE_SECOND" -> Client.rejectSecond()
            "app.zenvavan.android.client.ANSWER_SECOND" -> {
                Client.answerSecond()
                // A broadcast receiver's context is not an activity, so starting one needs the
                // new-task flag.
                context.startActivity(Intent(context, ClientCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}

/*
 * Builds the long-press menu for one message bubble: a reaction row shown only while the client is
 * connected, then Copy and Delete items. Each action first sets bubbleMenu to false to close the
 * menu. A reaction is sent through ClientSync.send as a readable text message plus a ReactionRef
 * carrying the message id, emoji and removal flag. Delete removes nothing itself; it only stores
 * the message in deleting.
 */
package app.zenvavan.android.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.zenvavan.android.R
import app.zenvavan.protocol.ReactionRef
import app.zenvavan.protocol.Reactions

class BubbleMenuContent(
    private val reactions: ReactionIndex,
    private val message: TextMessage,
    private val lastSim: Int?,
    private val context: Context,
    private val bubbleMenu: MutableState<Boolean?>,
    private val colors: IosColors,
    private val deleting: MutableState<TextMessage?>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (Client.connected) {
            ReactionRow(reactions, message.id) { emoji: String, removing: Boolean ->
                bubbleMenu.value =
                    false
                // Plain-text description sent along with the reaction
                val quoted = "\u201c" + message.body.trim() + "\u201d"
                val text =
                    if (removing) {
                        // For a removal, the verb is the Reactions.removals key whose value
                        // matches the emoji, or the emoji itself if none matches; with no match
                        // and body "hi" this gives "Removed 👍 from “hi”".
                        val verb = Reactions.removals.entries.firstOrNull { it.value == emoji }?.key ?: emoji
                        "Removed $verb from $quoted"
                    } else {
                        val verb = Reactions.verbs.entries.firstOrNull { it.value == emoji }?.key
                        // An emoji listed in Reactions.verbs gives "<verb> “body”"; any other
                        // emoji falls back to "Reacted <emoji> to “body”".
                        if (verb != null) "$verb $quoted" else "Reacted $emoji to $quoted"
                    }
                // The trailing ReactionRef lets the receiver attach the reaction to message.id,
                // while the text keeps it readable as a normal message.
                ClientSync.send(
                    message.address,
                    text,
                    if ((Client.sims.size > 1)) {
                        // A SIM is chosen only when more than one is present: the message's own
                        // SIM first, else lastSim; with a single SIM null is passed.
                        message.sim ?: lastSim
                    } else {
                        null
                    },
                    ReactionRef(message.id, emoji, removing),
                )
            }
        }
        DropdownMenuItem(
            text = { Text("Copy") },
            onClick = {
                bubbleMenu.value =
                    false
                context.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(
                        ClipData.newPlainText(
                            "Zenvavan",
                            message.body,
                        ),
                    )
                if ((Build.VERSION.SDK_INT < 33)) {
                    // Android 13 (API 33) and later show their own clipboard confirmation, so this
                    // toast only appears on older versions.
                    Toast
                        .makeText(
                            context,
                            R.string.client_copied,
                            Toast.LENGTH_SHORT,
                        ).show()
                }
            },
        )
        // Delete is drawn in colors.red and only hands the message to deleting after closing the
        // menu.
        DropdownMenuItem(
            text = { Text("Delete", color = colors.red) },
            onClick = {
                bubbleMenu.value =
                    false
                deleting.value =
                    message
            },
        )
    }
}

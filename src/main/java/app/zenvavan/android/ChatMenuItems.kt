package app.zenvavan.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.PinToggleAction
import app.zenvavan.android.client.Route
import app.zenvavan.android.client.ToggleBlockAction

/**
 * The overflow menu of a chat's bar: pin or unpin the conversation, block or unblock its sender
 * (blocking leaves the chat through [onDismiss]). Both close the menu through [menu]; the bar
 * passes [overflow] and [kind] too, which these items don't read.
 */
class ChatMenuItems(
    private val chat: Route.Chat,
    private val onDismiss: () -> Unit,
    private val menu: MutableState<Boolean>,
    private val overflow: MutableState<*>,
    private val kind: Int,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val filters = PhoneKey.filtersFrom(Client.store.filters)
        val pinned = filters.isPinned(chat.key)
        val blocked = filters.isBlocked(chat.address)
        DropdownMenuItem({ Text(stringResource(if (pinned) R.string.client_unpin else R.string.client_pin)) },
            PinToggleAction(chat, pinned, menu, 1) as () -> Unit, enabled = Client.connected)
        DropdownMenuItem({ Text(stringResource(if (blocked) R.string.client_unblock_sender else R.string.client_block_sender)) },
            ToggleBlockAction(chat, blocked, filters, onDismiss, menu), enabled = Client.connected)
    }
}

/*
 * Draws the chat bar's trailing buttons: a call icon that runs StartCallAction for the current
 * chat, and an overflow icon that shares a Box with a DropdownMenu of ChatMenuItems. The overflow
 * icon's click and the menu's dismiss both hand callStarted to StateSetAction. The menu's expanded
 * flag is read from callStarted, so that one state decides whether the menu shows.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenvavan.android.ChatMenuItems
import app.zenvavan.android.StartCallAction
import app.zenvavan.android.R
import androidx.compose.ui.res.stringResource

@Suppress("UNCHECKED_CAST")
class BarButtonContent(
    private val cs: IosColors,
    private val chat: Route.Chat,
    private val myId: Int?,
    private val ctx: Context,
    private val callStarted: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val overflow: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope,
    ) {
        Icon(Icons.Filled.Call,
            stringResource(R.string.client_dial_button),
            Modifier.clickable(onClick = remember(this.chat, this.myId, this.ctx) {
                StartCallAction(this.chat, this.myId, this.ctx)
            }),
            this.cs.brand)

        // Putting the icon and the menu in one Box lets the DropdownMenu position itself against
        // the overflow icon.
        Box(
            Modifier,
            Alignment.TopStart
        ) {
            Icon(Icons.Filled.MoreHoriz,
                null,
                Modifier.clickable(onClick = remember { StateSetAction(callStarted as MutableState<Any?>, 3) as () -> Unit }),
                cs.brand)

            val expanded = callStarted.value

            DropdownMenu(expanded,
                remember { StateSetAction(callStarted as MutableState<Any?>, 4) as () -> Unit },
                content = { ChatMenuItems(chat, onDismiss, callStarted, overflow, 1)(this) })

        }
    }
}

/*
 * Draws one chat message as a bubble whose side and colors depend on whether it is incoming, with
 * reaction badges pinned under it, a long-press menu to copy or delete it, an optional
 * one-time-code chip, and a footer showing SIM, time and delivery status. The caller owns the
 * deleting flag, which is set to true while a delete is in flight and reset by the delete
 * callback. lastSim decides whether deleting is possible at all.
 */
package app.zenvavan.android.client

import android.content.Context
import android.text.format.DateUtils

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.R

// One message bubble plus its reactions, menu and one-time-code chip.
@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<TextMessage>,
    index: Int,
    reactions: ReactionIndex,
    colors: IosColors,
    lastSim: Int?,
    context: Context,
    deleting: MutableState<Boolean>,
) {
    // index must be a valid position in items, or this throws.
    val msg = items[index]
    // A bubble and everything under it sit in one Column so the reaction
    // badges can straddle the bubble's bottom edge.
    val badges = reactions.badges[msg.id] ?: emptyList()
    // Incoming messages hug the start edge and outgoing ones the end edge, so the footer and code
    // chip follow the bubble's side.
    Column(Modifier.fillMaxWidth(), horizontalAlignment =
        if (msg.incoming) Alignment.Start else Alignment.End) {
        // The 10dp bottom padding reserves room for badges that are pushed 12dp down, so they do
        // not collide with the footer; with no badges the bubble sits flush.
        Box(Modifier.padding(bottom = if (badges.isEmpty()) 0.dp else 10.dp)) {
            // The menu state is remembered per item, so only the bubble that was long-pressed
            // shows its menu.
            var menu by remember { mutableStateOf(false) }
            // TextDirection.Content picks the direction from the message text, so right-to-left
            // bodies lay out correctly in either bubble color.
            Text(
                msg.body,
                color = if (msg.incoming) colors.label else Color.White,
                fontSize = 17.sp,
                style = TextStyle(textDirection = TextDirection.Content),
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (msg.incoming) colors.incoming else colors.brand)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { menu = true },
                    )
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            )
            // Badges sit on the corner away from the sender's edge (bottom end for incoming,
            // bottom start for outgoing) and drop 12dp to straddle the bubble edge.
            ReactionBadges(
                badges,
                Modifier
                    .align(if (msg.incoming) Alignment.BottomEnd else
                        Alignment.BottomStart)
                    .offset(y = 12.dp),
            )
            // Dismissing the menu only closes it; each item also closes it before acting.
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.client_copy)) },
                    onClick = {
                        menu = false
                        copy(context, msg.body)
                    },
                )
                // Deleting is disabled when no SIM is known, which keeps requireNotNull(lastSim)
                // from being reached with null. deleting is raised before the call and lowered in
                // the completion callback.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.client_delete_message)) },
                    enabled = lastSim != null,
                    onClick = {
                        menu = false
                        deleting.value = true
                        deleteMessage(
                            Client.app,
                            msg.address,
                            msg.id,
                            requireNotNull(lastSim),
                        ) { deleting.value = false }
                    },
                )
            }
        }
        // An incoming message with a one-time code gets a chip that copies the code.
        if (msg.incoming) {
            // Otp.code returns null when it finds no code, and then no chip is shown.
            val code = Otp.code(msg.body)
            if (code != null) Text(
                stringResource(R.string.client_copy_code_n, code),
                color = colors.brand,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.brand.copy(alpha = 0.12f),
                        RectangleShape)
                    .clickable { copy(context, code) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        // The footer row holds the SIM badge followed by the timestamp and status line.
        Row(
            Modifier.padding(start = 4.dp, top = 3.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SimBadge(msg.sim)
            Spacer(Modifier.width(4.dp))
            val time = msg.time
            // Today's messages show only the time, older ones add an abbreviated date. Outgoing
            // messages add a status word, with any unrecognized status shown as sent, joined by "
            // · ", as in "9:41 AM · Delivered". A "failed" status turns the whole line red.
            Text(
                listOfNotNull(
                    DateUtils.formatDateTime(Client.app, time,
                        DateUtils.FORMAT_SHOW_TIME or
                        if (DateUtils.isToday(time)) 0
                        else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH),
                    if (msg.incoming) null
                    else when (msg.status) {
                        "failed" -> stringResource(R.string.client_status_failed)
                        "sending" -> stringResource(R.string.client_status_sending)
                        "delivered" -> stringResource(R.string.client_status_delivered)
                        else -> stringResource(R.string.client_status_sent)
                    },
                ).joinToString(" · "),
                color = if (msg.status == "failed") colors.red
                else colors.secondary,
                fontSize = 13.sp,
            )
        }
    }
}

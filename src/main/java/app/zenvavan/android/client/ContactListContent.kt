/*
 * Draws the contact list as rows of avatar, name, first phone number and a call button, each
 * opening a chat when tapped. Two shared states come from the caller: `selected` says which row
 * has its long-press menu open, and `selectedContact` is passed on to `ContactMenu` and `dial`. A
 * tap sends a `Route.Chat` to `onRoute`.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.R
import androidx.compose.ui.res.stringResource

internal class ContactListContent(
    private val contacts: List<Contact>,
    private val onRoute: (Route) -> Unit,
    private val selected: MutableState<Contact?>,
    private val colors: IosColors,
    private val context: Context,
    private val selectedContact: MutableState<Contact?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A contact's row: a long press opens the contact's menu.
        contacts.forEachIndexed { i, contact ->
            if (i > 0) RowDivider(76.dp)
            val name = contact.name
            // Only the first number is used. For a contact with no numbers this is empty: a tap
            // still routes to a chat built from the empty string, and the call icon is left out.
            val number = contact.numbers.firstOrNull()?.first.orEmpty()
            Row(
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onLongClick = { selected.value = contact },
                    onClick = { onRoute(Route.Chat(PhoneKey.of(number), number)) },
                ).padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The menu is drawn inside the row whose contact equals `selected`. Dismissing it
                // clears `selected`, which hides the menu on the next recomposition.
                if (selected.value == contact) {
                    DropdownMenu(expanded = true, onDismissRequest = { selected.value = null }) {
                        ContactMenu(number, contact, onRoute, selected, selectedContact)
                    }
                }
                GradientAvatar(name, 44.dp)
                Spacer(Modifier.width(14.dp))
                // The weight gives the text column all the width left over, which pushes the call
                // icon to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(name, fontSize = 18.sp, color = colors.label, maxLines = 1)
                    // The second line forces left-to-right direction, so a number such as +1 555
                    // keeps its digit order in right-to-left locales.
                    contact.numbers.firstOrNull()?. let { (phone, _) ->
                        Text(phone, fontSize = 15.sp,
                            color = colors.secondary,
                            style = TextStyle(textDirection = TextDirection.Ltr))
                    }
                }
                if (number.isNotEmpty()) Icon(
                    Icons.Filled.Call, contentDescription = stringResource(R.string.client_dial_button),
                    tint = colors.brand,
                    modifier = Modifier.size(40.dp).clip(CircleShape).clickable {
                        dial(context, number, selectedContact)
                    }.padding(7.dp),
                )
            }
        }
    }
}

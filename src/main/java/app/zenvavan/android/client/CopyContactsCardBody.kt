package app.zenvavan.android.client

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.R
import kotlinx.coroutines.CoroutineScope

/** The copy-contacts card: the copy prompt with its button, followed by a
 *  remove row once contacts have been added. */
class CopyContactsCardBody(
    private val colors: IosColors,
    private val context: Context,
    private val scope: CoroutineScope,
    private val list: List<Contact>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val name: String,
    private val pending: MutableState<Boolean>,
    private val removeState: MutableState<Any?>
) {
    /**
     * The divider and remove row come after the padded column, so they are not inside its 20dp
     * padding.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.ManageAccounts, null, Modifier.size(30.dp),
                    tint = colors.brand
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = stringResource(R.string.ios_copy_contacts_title, name),
                    color = colors.label,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.ios_copy_contacts_detail),
                color = colors.secondary,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.size(14.dp))
            // The click action is rebuilt only when one of these four keys changes. It writes
            // through the same pending state object, so the button below sees the copy start.
            val onClick = remember(context, scope, list, launcher) {
                CopyContactsAction(launcher, context, scope, pending, list)
            }
            // While a copy is pending, the button turns tertiary and ignores clicks, so a second
            // copy cannot start on top of the first.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(if (pending.value) colors.tertiary else colors.brand)
                    .clickable(enabled = !pending.value, onClick = onClick)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.ios_copy_contacts_button),
                    color = Color.White,
                    fontSize = 17.sp
                )
            }
        }
        // Re-read the number of added contacts whenever the copy state changes.
        val addedCount = remember(pending.value) { Client.prefs.addedContacts.size }
        // The remove row shows only when at least one added contact is recorded. Because the count
        // is keyed on pending.value, it is re-read when a copy starts and again when pending
        // changes back.
        if (addedCount > 0) {
            RowDivider()
            // The remove handler is remembered without keys, so it is built on first composition
            // and reused.
            GroupRow(
                stringResource(R.string.ios_remove_added),
                tint = colors.red,
                onClick = remember { StateSetAction(removeState, 16) }.let { remove -> { remove(); Unit } }
            )
        }
    }
}

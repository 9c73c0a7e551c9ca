/*
 * Builds the call card's contents from plain inputs: the state string picks a localized title, and
 * a second line joins the peer name with an optional audio-route note. The icon and both texts use
 * the onPrimaryContainer color.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import app.zenvavan.android.R

/**
 * Card for an ongoing call: the call state, the peer's name and, when
 * [availability] is set, which phone the call audio plays on.
 */
@Composable internal fun CallCard(state: String, name: String?, availability: Boolean, androidPeer: Boolean) {
    Card {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description makes accessibility services skip the icon, since the
            // title beside it carries the meaning.
            Icon(Icons.Filled.Call, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            Spacer(Modifier.width(16.dp))
            Column {
                // Matching is exact: only "ringing", "dialing" and "active" get their own labels,
                // so any other value, such as "Active" or an empty string, shows the ended label.
                Text(
                    stringResource(when (state) {
                        "ringing" -> R.string.call_ringing
                        "dialing" -> R.string.call_dialing
                        "active" -> R.string.call_active
                        else -> R.string.call_ended
                    }),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // androidPeer is read only when availability is true; otherwise the note is null.
                val availabilityNote = if (availability) stringResource(
                    if (androidPeer) R.string.call_audio_on_android else R.string.call_audio_on_iphone,
                ) else null
                // listOfNotNull drops a null note, so the separator appears only between two
                // parts: name "N" alone gives "N", and with a note it gives "N · " followed by the
                // note.
                Text(
                    listOfNotNull(name, availabilityNote).joinToString(" · "),
                    // The name may be written right-to-left, so the text picks its direction from its content.
                    style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Content),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}

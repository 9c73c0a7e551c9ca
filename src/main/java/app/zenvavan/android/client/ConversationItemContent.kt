/*
 * Renders one lazy-list item, with classId choosing how the untyped constructor fields are cast
 * and used. For 0 and 1, items holds Conversation values, filters supplies the pinned flag and
 * onOpen is the tap callback. For any other value, items holds name/number pairs, filters is the
 * open callback and onOpen is the color set. A caller that passes types which do not match its
 * classId gets a ClassCastException at render time.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lazy-list item content; classId picks conversation rows or the name/number rows.
class ConversationItemContent(
    private val items: List<Any?>,
    private val filters: Any,
    private val onOpen: Any,
    private val classId: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // In the other branch, the click lambda is remembered with the callback and number as
        // keys, and a tap calls open(number, null); the number is always laid out left-to-right.
        when (classId) {
            // The item is cast to Conversation, and its key looks up whether the row shows as
            // pinned.
            0 -> { val c = items.get(itemIndex) as Conversation; ConversationRow(c, (filters as Filters).isPinned(c.key), onOpen as (Conversation)->Unit) }
            // Unlike the case above, this branch needs items to be an ArrayList at runtime.
            1 -> { val c = (items as ArrayList<Conversation>).get(itemIndex) ; ConversationRow(c, (filters as Filters).isPinned(c.key), onOpen as (Conversation)->Unit) }
            else -> { val key = items.get(itemIndex) as Pair<String, String>; val colors = onOpen as IosColors; val open = filters as (String, String?) -> Unit; val onClick = remember(open, key.second) { { open(key.second, null) } }; Column(Modifier.clickable(onClick = onClick)) { Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { GradientAvatar(key.first, 40.dp); Spacer(Modifier.width(14.dp)); Column { Text(key.first, color = colors.label, fontSize = 17.sp); Text(key.second, color = colors.secondary, fontSize = 15.sp, style = TextStyle(textDirection = TextDirection.Ltr)) } }; RowDivider(70.dp) } }
        }
    }
}

/*
 * Wraps one PhoneKey.ConversationRow call as a composable object and passes the conversation, its
 * selected flag and the selection callback through unchanged.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.Composable

class ConversationRowContent(
    private val conversation: Conversation,
    private val selected: Boolean,
    private val onSelect: (Conversation) -> Unit
) {

    @Composable
    operator fun invoke() {
        PhoneKey.ConversationRow(
            this.conversation,
            this.selected,
            this.onSelect
        )
    }
}

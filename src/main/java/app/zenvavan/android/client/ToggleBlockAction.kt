/*
 * Blocks or unblocks the chat's address. It hides the visible flag, builds a new blocked list and
 * sends that list to ClientSync.setFilters.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

class ToggleBlockAction(
    private val chat: Route.Chat,
    private val unblock: Boolean,
    private val filters: Filters,
    private val onDone: () -> Unit,
    private val visible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val blocked = this.filters.blocked
        this.visible.value = false
        val address = this.chat.address
        val key = PhoneKey.of(address)
        val list: List<String> =
            if (this.unblock)
                // Unblocking drops every entry whose PhoneKey.of result equals the address's, not
                // only exact string matches. Blocking appends the raw address even when it is
                // already in the list.
                blocked.filter { n ->
                    PhoneKey.of(n) != key
                }
            else
                blocked + address
        ClientSync.setFilters(list)
        // onDone runs only after blocking. An unblock only hides the flag and updates the filters.
        if (!this.unblock)
            this.onDone.invoke()
    }
}

package app.zenvavan.android.client

class ToggleBlockAction(
    private val chat: Route.Chat,
    private val unblock: kotlin.Boolean,
    private val filters: Filters,
    private val onDone: () -> kotlin.Unit,
    private val visible: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : () -> kotlin.Unit {
    override fun invoke() {
        // Unblocking drops every entry whose PhoneKey form equals this chat's, so differently
        // formatted copies of the number also go.
        val blocked = this.filters.blocked
        this.visible.value = false
        val s = this.chat.address
        val s2 = app.zenvavan.android.client.PhoneKey.of(s)
        val list: List<String> =
            if (this.unblock)
                blocked.filter { n ->
                    app.zenvavan.android.client.PhoneKey.of(n) != s2
                }
            else
                blocked + s
        app.zenvavan.android.client.ClientSync.setFilters(list)
        // onDone runs only after blocking, never after unblocking.
        if (!this.unblock)
            this.onDone.invoke()
    }
}

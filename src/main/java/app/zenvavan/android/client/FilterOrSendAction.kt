/*
 * Backs two click actions chosen by classId: one rewrites the block list through
 * ClientSync.setFilters, and the other passes the trimmed draft to ClientSync.send and then
 * empties the draft state.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState
import kotlin.collections.plus
import kotlin.text.trim

/** Two actions: toggling an address in the block list (removed by its phone
 *  key when already blocked, appended otherwise), and sending the trimmed
 *  draft text, then clearing the draft. */
class FilterOrSendAction private constructor(
    private val classId: Int,
    private val address: String,
    private val flag: Boolean,
    private val captured: Any?,
    private val target: Any?,
) : Function0<Unit> {
    /**
     * Send form: classId 1, replyId in captured and the draft in target; the filter form below
     * uses classId 0, with onDone and the Filters.
     */
    constructor(
        address: String,
        replying: Boolean,
        replyId: Int?,
        draft: MutableState<String>,
    ) : this(1, address, replying, replyId, draft)

    constructor(
        onDone: () -> Unit,
        address: String,
        blocked: Boolean,
        filters: Filters,
    ) : this(0, address, blocked, onDone, filters)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val onDone = captured as () -> Unit
                val filters: Filters = target as Filters
                val blocked = filters.blocked
                onDone()
                val key: String = PhoneKey.of(address)
                // If flag marks the address as blocked, every entry with a matching PhoneKey is
                // dropped, which removes every spelling of that number; otherwise the raw address
                // is appended.
                ClientSync.setFilters(if (flag) blocked.filterNot {
                    PhoneKey.of(it) == key
                } else blocked + address)
            }
            else -> {
                val replyId: Int? = captured as Int?
                val draft: MutableState<String> = target as MutableState<String>
                // replyId is sent only while replying, and the draft must be read before it is
                // cleared, or empty text would be sent.
                ClientSync.send(address, draft.value.trim(), if (flag) replyId else null, null)
                draft.value = ""
            }
        }
    }
}

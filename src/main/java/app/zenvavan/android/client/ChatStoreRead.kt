/*
 * Acts as a read function over a ClientStore: it either looks up a chat's display name or loads
 * all rows of the messages table for that chat's key, oldest first, as TextMessage objects. Each
 * row's optional reaction columns are folded into a ReactionRef.
 */
package app.zenvavan.android.client

import app.zenvavan.protocol.ReactionRef

/**
 * kind 0 maps a ClientStore to the chat's display name. Every other kind loads the chat's
 * messages. store must be a ClientStore, or the cast throws.
 */
internal class ChatStoreRead(
    private val kind: Int,
    private val chat: Route.Chat,
) : (Any?) -> Any? {
    /**
     * kind is checked on each call, so one instance always performs the same read.
     */
    override fun invoke(store: Any?): Any? =
        when (kind) {
            0 -> (store as ClientStore)
                .nameFor(chat.address)
            else -> (store as ClientStore)
                .run {
                    // The column indexes used below follow this SELECT order, so reordering the
                    // columns requires changing every getString and getInt index.
                    db.rawQuery(
                        "SELECT id, address, name, body, time, box, status, ref, sim, read, "
                            + "react_to, react_emoji, react_removed FROM messages "
                            + "WHERE conv = ? ORDER BY time",
                        arrayOf(chat.key),
                    ).use { c ->
                        buildList {
                            while (c.moveToNext()) {
                                // A reaction needs both its target and its emoji.
                                val reactingTo = c.getString(10)
                                // A row gets a reaction only if react_to and react_emoji are both
                                // non-null; react_removed equal to 1 marks it as removed.
                                val reaction = if (reactingTo == null) null
                                    else c.getString(11)?.let {
                                        ReactionRef(reactingTo, it, c.getInt(12) == 1)
                                    }
                                // box 0 means incoming, a null status becomes "", a null sim stays
                                // null, and read is true only when it equals 1.
                                add(
                                    TextMessage(
                                        c.getString(0), c.getString(1), c.getString(2),
                                        c.getString(3), c.getLong(4), c.getInt(5) == 0,
                                        c.getString(6) ?: "", c.getString(7),
                                        if (c.isNull(8)) null else c.getInt(8),
                                        c.getInt(9) == 1,
                                        reaction = reaction,
                                    )
                                )
                            }
                        }
                    }
                }
        }
}

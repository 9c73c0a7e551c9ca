/*
 * A conversation summary: latest message, unread count and outgoing flag.
 */
package app.zenvavan.android.client

data class Conversation(
    val key: String,
    val address: String,
    val name: String?,
    val last: TextMessage,
    val unread: Int,
    val hasOutgoing: Boolean,
)

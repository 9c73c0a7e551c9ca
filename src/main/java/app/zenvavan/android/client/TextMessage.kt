/*
 * Carries one text message as an immutable value, where name, ref, sim and reaction may be null.
 */
package app.zenvavan.android.client

import app.zenvavan.protocol.ReactionRef

data class TextMessage(
    val id: String,
    val address: String,
    val name: String?,
    val body: String,
    val time: Long,
    val incoming: Boolean,
    val status: String,
    val ref: String?,
    val sim: Int?,
    val read: Boolean,
    val reaction: ReactionRef?,
)

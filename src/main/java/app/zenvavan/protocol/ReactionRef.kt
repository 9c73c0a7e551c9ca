/*
 * Ties an emoji reaction, or its removal, to the target in to.
 */
package app.zenvavan.protocol

data class ReactionRef(val to: String, val emoji: String, val removed: Boolean)

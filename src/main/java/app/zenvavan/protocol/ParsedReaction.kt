/*
 * Holds one parsed reaction: its emoji, the quoted text and whether it was removed. Two instances
 * are equal when all three fields match.
 */
package app.zenvavan.protocol

class ParsedReaction(val emoji: String, val quoted: String, val removed: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedReaction) return false
        return emoji == other.emoji && removed == other.removed && quoted == other.quoted
    }

    override fun hashCode(): Int = (emoji.hashCode() * 31 + removed.hashCode()) * 31 + quoted.hashCode()

    override fun toString(): String = "ParsedReaction(emoji=$emoji, removed=$removed, quoted=$quoted)"
}

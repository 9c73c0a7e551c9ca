/*
 * Matches reaction message texts against fixed regex forms and compares quoted text loosely. The
 * verb and removal phrases map to the emoji strings in EMOJIS.
 */
package app.zenvavan.protocol

// Recognises reaction texts such as "Loved “…”" and "Removed a heart from “…”".
object Reactions {
    val EMOJIS = listOf("\u2764\ufe0f", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\ude02", "\u203c\ufe0f", "\u2753")
    val verbs = linkedMapOf("Loved" to "\u2764\ufe0f", "Liked" to "\ud83d\udc4d", "Disliked" to "\ud83d\udc4e",
                            "Laughed at" to "\ud83d\ude02", "Emphasized" to "\u203c\ufe0f", "Questioned" to "\u2753")
    val removals = linkedMapOf("a heart" to "\u2764\ufe0f", "a like" to "\ud83d\udc4d", "a dislike" to "\ud83d\udc4e",
                               "a laugh" to "\ud83d\ude02", "an exclamation" to "\u203c\ufe0f", "a question mark" to "\u2753")
    /**
     * linkedMapOf keeps insertion order, so the alternation lists the keys in that order; [\s\S]*
     * also spans newlines and inner quotes.
     */
    val verbForm = Regex("^(${verbs.keys.joinToString("|")}) [“\"«„]([\\s\\S]*)[”\"»“]$")
    val reactedForm = Regex("^Reacted (\\S{1,16}) to [“\"«„]([\\s\\S]*)[”\"»“]$")
    val googleForm = Regex("^(\\S{1,16}) to [“\"«„]([\\s\\S]*)[”\"»“]$")
    /**
     * The fixed removal phrases are tried first, because \S{1,16} cannot match a phrase that
     * contains a space.
     */
    val removedForm = Regex("^Removed (${removals.keys.joinToString("|")}|\\S{1,16}) from [“\"«„]([\\s\\S]*)[”\"»“]$")

    fun isEmoji(s: String): Boolean {
        if (s.isEmpty() || s.length > 16) return false
        // No letters, digits, whitespace or the listed punctuation: "❤️" and "❓" count, "OK" does not.
        return s.all { !it.isLetterOrDigit() && !it.isWhitespace() && it !in ".,;:!?\"'“”«»" }
    }

    fun squeeze(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    fun matches(quoted: String, candidate: String): Boolean {
        val a = squeeze(quoted)
        val b = squeeze(candidate)
        if (a.isEmpty()) return false
        if (a == b) return true
        val stem = a.removeSuffix("\u2026").removeSuffix("...")
        // The stem must be shorter than a, so a quote without a trailing ellipsis gets no prefix
        // match; "See you at…" matches "See you at noon", while a quote of just "…" leaves an
        // empty stem and fails.
        return stem.length < a.length && stem.isNotEmpty() && b.startsWith(stem)
    }
}

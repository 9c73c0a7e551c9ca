/*
 * Checks the Reactions patterns that read reaction messages: a verb form such as "Loved “…”", a
 * "Removed … from …" form, a "Reacted … to …" form and a bare emoji followed by a quote. It also
 * checks which tokens count as emoji and how a quoted text is matched against a message.
 */
package app.zenvavan.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReactionsTest {
    @Test
    fun readsTheReactionForms() {
        // The quoted text may span lines; here the second group keeps the newline.
        val loved = Reactions.verbForm.matchEntire("Loved “See you\nat 8”")!!
        assertEquals("\u2764\ufe0f", Reactions.verbs.getValue(loved.groupValues[1]))
        assertEquals("See you\nat 8", loved.groupValues[2])
        // Straight quotes are accepted too, and a verb may be two words.
        assertEquals("Laughed at", Reactions.verbForm.matchEntire("Laughed at \"ok\"")!!.groupValues[1])
        // A verb missing from Reactions.verbs gives no match at all.
        assertNull(Reactions.verbForm.matchEntire("Adored “ok”"))

        val removed = Reactions.removedForm.matchEntire("Removed a question mark from “Really?”")!!
        assertEquals("\u2753", Reactions.removals[removed.groupValues[1]])
        assertEquals("Really?", removed.groupValues[2])
        // removedForm also takes the emoji itself in place of its name.
        assertEquals("\ud83d\ude2e", Reactions.removedForm.matchEntire("Removed \ud83d\ude2e from “x”")!!.groupValues[1])

        // Guillemets and low-high quotes are accepted as quote marks.
        assertEquals("\ud83d\udd25", Reactions.reactedForm.matchEntire("Reacted \ud83d\udd25 to «hi»")!!.groupValues[1])
        assertEquals("\ud83d\udc4d", Reactions.googleForm.matchEntire("\ud83d\udc4d to „hi“")!!.groupValues[1])
    }

    @Test
    fun emojiTokensOnly() {
        assertTrue(Reactions.isEmoji("\u2764\ufe0f"))
        assertFalse(Reactions.isEmoji("OK"))
        assertFalse(Reactions.isEmoji("?"))
        assertFalse(Reactions.isEmoji(""))
        // A run of 17 symbols is not taken as one emoji token.
        assertFalse(Reactions.isEmoji("\u2605".repeat(17)))
    }

    @Test
    fun quotesMatchWholeOrCutWithAnEllipsis() {
        // Whitespace runs, newlines included, count as a single space when comparing.
        assertTrue(Reactions.matches("See you\n  at 8", "See you at 8"))
        // A quote cut with an ellipsis, either the single character or three dots, matches the
        // start of the message; without one (147) the whole text must match.
        assertTrue(Reactions.matches("Hello wor\u2026", "Hello world"))
        assertTrue(Reactions.matches("Hello wor...", "Hello world"))
        assertFalse(Reactions.matches("Hello wor", "Hello world"))
        // An ellipsis alone or a blank quote matches nothing.
        assertFalse(Reactions.matches("\u2026", "anything"))
        assertFalse(Reactions.matches("  ", ""))
    }
}

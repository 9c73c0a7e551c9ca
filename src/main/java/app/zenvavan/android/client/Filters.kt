/*
 * Holds blocked and pinned numbers plus the spam and hidden switches, and decides which
 * conversations are hidden. Numbers are compared by their PhoneKey.of keys, not as raw text.
 */
package app.zenvavan.android.client

import java.util.regex.Pattern

data class Filters(val blocked: ArrayList<String>, val spam: Boolean, val hidden: Boolean, val pinned: ArrayList<String>) {
    fun isBlocked(number: String): Boolean {
        val key = PhoneKey.of(number)
        // A number whose key is empty is never blocked.
        return key.isNotEmpty() && blocked.any {
            PhoneKey.of(it) == key
        }
    }

    /** Asks the bridge to block or unblock [number]; its filters frame then reaches the store. */
    fun setBlocked(number: String, block: Boolean) =
        ClientSync.setFilters(if (block) blocked + number else blocked.filter { PhoneKey.of(it) != PhoneKey.of(number) })

    fun isPinned(key: String): Boolean = pinned.any {
        PhoneKey.of(it) == key
    }

    /**
     * Blocking wins over pinning, and the spam test runs only for an unnamed sender whose last
     * message is incoming and who has no outgoing messages.
     */
    fun hides(conversation: Conversation): Boolean = if (isBlocked(conversation.address)) {
        true
    } else if (isPinned(conversation.key)) {
        false
    } else if (!spam || conversation.name != null || !conversation.last.incoming || conversation.hasOutgoing) {
        false
    } else {
        val text = CharArray(conversation.last.body.length) { index ->
            val c = conversation.last.body[index]
            when (val code = c.code) {
                in 1776..1785 -> ('0' + (code - 1776)).toChar()
                in 1632..1641 -> ('0' + (code - 1632)).toChar()
                else -> {
                    c
                }
            }
        }
        val compact = buildString {
            text.forEach { c ->
                if (c.isLetterOrDigit()) {
                    append(c)
                }
            }
        }
        // Letters and digits are kept, so a keyword, a space and Persian digits one-one become the
        // keyword followed by 11, and find matches anywhere.
        Pattern.compile("(لغو|انصراف)(عدد)?11").matcher(compact).find()
    }
}

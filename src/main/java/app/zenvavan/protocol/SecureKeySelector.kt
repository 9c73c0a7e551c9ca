package app.zenvavan.protocol

import app.zenvavan.android.client.TextMessage

/** The keys of lazy-list items, picked by [kind]: 6 keys a chat's texts by their id. */
class SecureKeySelector(private val kind: Int) : (Any?) -> Any {
    override fun invoke(item: Any?): Any = when (kind) {
        6 -> (item as TextMessage).id
        else -> throw IllegalArgumentException("no key selector of kind $kind")
    }
}

package app.zenvavan.android.ui

/**
 * The content type of the item at an index of [items], picked by [kind]: 2 is the lazy list's
 * items(list) form with no content type given, so every item has none (null).
 */
class ItemContentType(private val kind: Int, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = when (kind) {
        2 -> items[index].let { null }
        else -> throw IllegalArgumentException("no content type of kind $kind")
    }
}

package app.zenvavan.android.client

/**
 * Kind 0 finds the person's contact, by contact id first and by number otherwise;
 * any other kind looks up the display name for the number.
 */
class PersonStoreRead(
    @JvmField val person: Route.Person,
    @JvmField val kind: Int
) : (ClientStore) -> Any? {

    override fun invoke(store: ClientStore): Any? {
        when (kind) {
            0 -> {
                // Matching by contact id comes first and the first contact with that id wins. An
                // id with no match falls back to the number lookup.
                val contactId = person.contactId
                if (contactId != null) {
                    val iterator = store.contacts().listIterator(0)
                    var found: Any? = null
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if ((next as Contact).id == contactId) {
                            found = next
                            break
                        }
                    }
                    val contact = found as Contact?
                    if (contact != null) {
                        return contact
                    }
                }
                return store.contactFor(person.number)
            }
            else -> return store.nameFor(person.number)
        }
    }
}

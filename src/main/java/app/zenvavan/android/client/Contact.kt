package app.zenvavan.android.client

/**
 * numbers holds (number, label) pairs, as the bridge's contacts_batch gives them.
 */
data class Contact(val name: String, val numbers: List<Pair<String, String>>, val id: String?)

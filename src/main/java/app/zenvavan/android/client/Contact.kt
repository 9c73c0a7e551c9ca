package app.zenvavan.android.client

/**
 * numbers is mutable, so editing it changes this contact's equality and hashCode.
 */
data class Contact(val name: String, val numbers: ArrayList<String>, val id: String?)

/*
 * Defines the closed set of destinations: screens without arguments are singleton objects, and
 * screens that need arguments are data classes carrying them.
 */
package app.zenvavan.android.client

/**
 * Because the class is sealed, every when over Route must cover each case below.
 */
sealed class Route {
    data class Chat(val key: String, val address: String) : Route()
    data object NewMessage : Route()
    data object Home : Route()
    data object Filters : Route()
    data object Blocked : Route()
    data object Log : Route()
    data class EditContact(val contactId: String?, val name: String, val numbers: List<String>) : Route()
    data class Person(val contactId: String?, val number: String) : Route()
    // Both category and folder are optional.
    data class Folder(val title: String, val category: String?, val folder: String?) : Route()
}

/*
 * A click handler that hands the current contact, the person's number and onRoute to
 * PhoneKey.openEditor.
 */
package app.zenvavan.android.client

import android.content.Context

import androidx.compose.runtime.MutableState

/** Opens the contact editor for the person's number, prefilled with the matched contact if any. */
class PersonEditorAction(
    @JvmField val context: Context,
    @JvmField val person: Route.Person,
    @JvmField val onRoute: (Any?) -> Unit,
    @JvmField val state: MutableState<*>,
    @JvmField val kind: Int
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                // state.value is read when the click happens, so a contact loaded after the
                // handler was built is still passed. Both kinds run the same steps.
                val value = state.value as Contact?
                val number = person.number
                PhoneKey.openEditor(context, value, number, onRoute)
            }
            else -> {
                val value = state.value as Contact?
                val number = person.number
                PhoneKey.openEditor(context, value, number, onRoute)
            }
        }
    }
}

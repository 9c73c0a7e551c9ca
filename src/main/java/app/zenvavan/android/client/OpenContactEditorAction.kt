package app.zenvavan.android.client

import android.content.Context

/** Runs [afterOpen], then opens the contact editor for [contact]. */
class OpenContactEditorAction(
    private val afterOpen: Function0<Unit>,
    private val context: Context,
    private val contact: Contact?,
    private val mySide: String?,
    private val launcher: Function1<Any?, Unit>
) : Function0<Unit> {
    override fun invoke() {
        // afterOpen has already run even if opening the editor then throws.
        afterOpen.invoke()
        PhoneKey.openEditor(context, contact, mySide, launcher)
    }
}

package app.zenvavan.android

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.call

/** The contact name section's field ([contactNameField] on [state]) as its compiled group content; [kind] is 3. */
class ContactNameFieldContent(private val state: MutableState<*>, private val kind: Int) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = composer.call { contactNameField(state as MutableState<String>)() }
}

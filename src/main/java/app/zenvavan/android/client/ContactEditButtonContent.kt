/*
 * Draws either the text or the icon of the contact button, depending on kind. Both forms follow
 * the same rule: a null contact selects the add string or PersonAdd icon, and a non-null one
 * selects the edit string or Edit icon. Text and icon therefore agree for the same contact.
 */
package app.zenvavan.android.client

import androidx.compose.material.icons.filled.MicKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.R

/** Kind 0 draws the "edit"/"add contact" label, otherwise the matching icon. */
class ContactEditButtonContent(
    @JvmField val contact: Contact?,
    @JvmField val kind: Int
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> {
                // When shouldExecute reports nothing to redo, skipToGroupEnd keeps the text from
                // the last composition.
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000003) != 0x00000002)) {
                    TextKt.Text__4IGK_g(
                        DpKt.stringResource(
                            if (contact != null) R.string.client_contact_edit else R.string.client_contact_add,
                            composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000003) != 0x00000002)) {
                    // The icon is drawn with null as its content description.
                    IconKt.Icon_ww6aTOc(
                        if (contact != null) MicKt.getEdit() else MicKt.getPersonAdd(),
                        null, null, 0L, composer, 48, 12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

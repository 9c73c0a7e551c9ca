/*
 * Holds one string and draws it in one of several ways, chosen by classId, when Compose calls it
 * with a composer and changed flags. Branches 0, 2 and 3 hand the string to other composables and
 * pass them a changed value of 1 instead of the incoming one. The remaining branches draw a Text
 * with default styling, showing the string itself, a formatted resource or the result of
 * languageName. They skip their group when the flags say nothing needs redrawing.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.res.stringResource

import app.zenvavan.android.R
import app.zenvavan.android.client.SectionFooter
import app.zenvavan.android.client.SectionHeader

// Shared composable content; classId selects which text content is shown.
class TextContent(
    val classId: Int,
    val text: String
) : (Composer, Int) -> Unit {
    /**
     * The first argument is dropped, and only classId and text are kept.
     */
    constructor(ignored: Int, classId: Int, text: String) : this(classId, text)

    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            // The incoming changed value is not forwarded; the callee always receives 1.
            0 -> ConnectComputerButton(text, composer, updateChangedFlags(1))
            1 -> {
                // Drawing is skipped only when the low two bits of changed equal 2; for example,
                // changed 2 skips while 0 or 3 draws, and in the skip case skipToGroupEnd keeps
                // the earlier output.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The string is inserted as the format argument of the forget-title resource.
                    Text(
                        stringResource(R.string.client_settings_forget_title, arrayOf<Any>(text), composer),
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> SectionHeader(text, composer, updateChangedFlags(1))
            3 -> SectionFooter(text, composer, updateChangedFlags(1))
            4 -> {
                // Same skip rule as branch 1, but the string is shown unchanged.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    Text(
                        text,
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    Text(
                        text,
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Shows the result of languageName for the string instead of the string
                    // itself.
                    Text(
                        languageName(text, composer),
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Identical to branch 4: classIds 4, 5, 7 and 8 all draw the plain string.
                    Text(
                        text,
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    Text(
                        text,
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // Any unlisted classId ends here and draws the plain string under the same skip
                // rule.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    Text(
                        text,
                        null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

/*
 * Composable content that shows a single text, resolved from the resource id textRes through the
 * current composer.
 */
package app.zenvavan.android.client

import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.DpKt

class ResourceTextContent(val textRes: Int) : Function2<Any?, Any?, Unit> {

    override fun invoke(obj: Any?, obj2: Any?) {
        val composer = obj as ComposerImpl
        val changed = obj2 as Int
        // The call passes bit 0 of the change flags, and a check of whether the low two bits
        // differ from 2. For example, a flags value of 2 passes 0 and false.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(textRes, composer), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

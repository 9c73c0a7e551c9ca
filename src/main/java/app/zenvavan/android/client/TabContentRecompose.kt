/*
 * Composable body for the selected tab. It calls the calls, contacts or files tab by classId,
 * passing the same value, inner padding and port callback, so recomposing repeats the same tab
 * call.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

internal class TabContentRecompose(
    private val value: Int,
    private val innerPadding: PaddingValuesImpl,
    private val port: (String) -> Unit,
    changed: Int,
    private val classId: Int
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> CallsTab(value, innerPadding, port, composer, AnchoredGroupPath.updateChangedFlags(385))
            // Every classId other than 0 and 1 shows the files tab.
            1 -> ContactsTab(value, innerPadding, port, composer, AnchoredGroupPath.updateChangedFlags(385))
            else -> FilesTab(value, innerPadding, port, composer, AnchoredGroupPath.updateChangedFlags(385))
        }
    }
}

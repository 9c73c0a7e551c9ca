/*
 * Keeps all seven MockRow arguments, including the nullable checked and label, and replays the
 * call on each invoke. It ignores the incoming Int and sets the lowest bit of changed before
 * updateChangedFlags.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Restarts [MockRow] with the captured arguments on recomposition.
 */
class GuideMockRowCall(
    private val title: String,
    private val subtitle: String,
    private val checked: Boolean?,
    private val showIcon: Boolean,
    private val label: String?,
    private val changed: Int,
    private val extra: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        MockRow(title, subtitle, checked, showIcon, label, composer, updateChangedFlags(changed or 1), extra)
    }
}

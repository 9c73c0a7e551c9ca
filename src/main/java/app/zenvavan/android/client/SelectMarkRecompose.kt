/*
 * Recomposition callback that calls SelectMark with the captured selected flag, modifier and extra
 * value, and passes changed flags built by updateChangedFlags(1).
 */
package app.zenvavan.android.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Runs [SelectMark] again when its scope is recomposed. */
class SelectMarkRecompose(
    private val selected: Boolean,
    private val modifier: Modifier,
    changed: Int,
    private val extra: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        SelectMark(selected, modifier, composer, updateChangedFlags(1), extra)
    }
}

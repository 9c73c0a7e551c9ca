/*
 * Stores the arguments of one of three composable calls so the call can run again later with a
 * composer. Each constructor sets a classId and spreads its arguments over field0, field2 and
 * flag. invoke switches on classId, casts its first argument to ComposerImpl and ignores the
 * second.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.text.selection.AndroidSelectionHandles_androidKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material.icons.filled.AddKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection
import kotlin.jvm.functions.Function2

internal class ClientStyleKtExternalSyntheticLambda8 private constructor(
    private val classId: Int,
    private val field0: Any?,
    private val field2: Any?,
    private val flag: Boolean,
    private val changed: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * classId 0 keeps name in field0, the callback in field2 and empty in flag, and invoke passes
     * them back to ToggleRow in its own order.
     */
    constructor(name: String, empty: Boolean, onEmpty: (Boolean) -> Unit, changed: Int) : this(
        0,
        name,
        onEmpty,
        empty,
        changed,
    )

    constructor(modifier: Modifier, visible: () -> Any?, empty: Boolean, changed: Int) : this(
        1,
        modifier,
        visible,
        empty,
        changed,
    )

    /**
     * Any classId other than 0 or 1 reaches the else branch, where flag carries isLeft.
     */
    constructor(isLeft: Boolean, direction: ResolvedTextDirection, selectionManager: TextFieldSelectionManager, changed: Int) : this(
        2,
        direction,
        selectionManager,
        isLeft,
        changed,
    )

    /**
     * Every branch ORs 1 into changed before updateChangedFlags, so changed 6 is passed on as 7.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (this.classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                ClientStyleKt.ToggleRow(field0 as String, flag, field2 as (Boolean) -> Unit, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }

            1 -> {
                val composer = p1 as ComposerImpl
                AndroidSelectionHandles_androidKt.SelectionHandleIcon(field0 as Modifier, field2 as () -> Any?, flag, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }

            else -> {
                val composer = p1 as ComposerImpl
                AddKt.TextFieldSelectionHandle(flag, field0 as ResolvedTextDirection, field2 as TextFieldSelectionManager, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }
        }
    }
}

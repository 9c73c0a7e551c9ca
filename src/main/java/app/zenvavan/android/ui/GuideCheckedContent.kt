/*
 * Supplies the composable bodies for one on/off flag. Each instance holds the flag and a selector,
 * and the composer invokes it with itself as the first argument and change flags as the second.
 * Selector 0 hands the flag to MockSwitch. Selectors 1 to 4 show a text label whose string
 * resource flips with the flag, and any other selector shows an icon that does the same.
 */
package app.zenvavan.android.ui

import androidx.compose.material.icons.filled.getBlock
import androidx.compose.material.icons.filled.getCheckCircle
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.stringResource

import app.zenvavan.android.R

/** Composable bodies driven by one checked flag; [classId] selects which body runs. */
class GuideCheckedContent(private val checked: Boolean, private val classId: Int) : Function2<Any, Any, Any> {

    /**
     * Every branch casts p1 to the composer, and all but selector 0 also cast p2 to the int change
     * flags; the method always returns Unit.
     */
    override fun invoke(p1: Any, p2: Any): Any {
        when (classId) {
            0 -> { val p1 = p1 as ComposerImpl

                // Selector 0 never reads p2 and passes flags with only the lowest bit set, the bit
                // the other branches test with p2 and 1.
                MockSwitch(checked, p1, AnchoredGroupPath.updateChangedFlags(1))
            }
            1 -> { val p1 = p1 as ComposerImpl; val p2 = p2 as Int
                run {
                    // Text runs only when shouldExecute allows it; otherwise skipToGroupEnd leaves
                    // the earlier output in place. Checked true gives the unpin label, false the
                    // pin label.
                    if (p1.shouldExecute(p2 and 1, p2 and 3 != 2)) Text__4IGK_g(stringResource(if (checked) R.string.client_unpin else R.string.client_pin, p1), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070) else p1.skipToGroupEnd()
                }
            }
            2 -> { val p1 = p1 as ComposerImpl; val p2 = p2 as Int
                run {
                    // Checked true gives the unblock-sender label, false the block-sender label.
                    if (p1.shouldExecute(p2 and 1, p2 and 3 != 2)) Text__4IGK_g(stringResource(if (checked) R.string.client_unblock_sender else R.string.client_block_sender, p1), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070) else p1.skipToGroupEnd()
                }
            }
            3 -> { val p1 = p1 as ComposerImpl; val p2 = p2 as Int
                run {
                    if (p1.shouldExecute(p2 and 1, p2 and 3 != 2)) Text__4IGK_g(stringResource(if (checked) R.string.client_unpin else R.string.client_pin, p1), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070) else p1.skipToGroupEnd()
                }
            }
            4 -> { val p1 = p1 as ComposerImpl; val p2 = p2 as Int
                run {
                    // Same pattern with the block strings: checked true gives the unblock label.
                    if (p1.shouldExecute(p2 and 1, p2 and 3 != 2)) Text__4IGK_g(stringResource(if (checked) R.string.client_unblock else R.string.client_block, p1), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070) else p1.skipToGroupEnd()
                }
            }
            else -> { val p1 = p1 as ComposerImpl; val p2 = p2 as Int
                run {
                    // Checked true shows the check-circle icon, false the block icon.
                    if (p1.shouldExecute(p2 and 1, p2 and 3 != 2)) Icon_ww6aTOc(if (checked) getCheckCircle() else getBlock(), null, null, 0L, p1, 48, 12) else p1.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}

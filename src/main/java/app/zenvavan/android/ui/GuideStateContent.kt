/*
 * Supplies two button labels that read an int state each time they compose. The composer passes
 * itself as the second argument and change flags as the third; the first argument is never read.
 * Selector 0 shows the guide's next or done label, and any other selector shows a resend label
 * with a countdown.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.unit.stringResource

import app.zenvavan.android.R

/** Button labels read from an int state; [classId] selects which label is shown. */
internal class GuideStateContent(
    private val state: ParcelableSnapshotMutableIntState,
    private val classId: Int,
) : Function3<Any, Any, Any, Any> {

    override fun invoke(p1: Any, p2: Any, p3: Any): Any {
        when (classId) {
            0 -> { val p2 = p2 as ComposerImpl; val p3 = p3 as Int

                run {
                    // With intValue 2 the label is guide_next; from 3 upward it is guide_done.
                    if (p2.shouldExecute(p3 and 1, p3 and 0x11 != 16)) Text__4IGK_g(stringResource(if (state.intValue < 3) R.string.guide_next else R.string.guide_done, p2), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p2, 0, 0, 131070) else p2.skipToGroupEnd()
                }
            }
            else -> { val p2 = p2 as ComposerImpl; val p3 = p3 as Int
                run {
                    if (p2.shouldExecute(p3 and 1, p3 and 0x11 != 16)) {
                        val state = state
                        // Countdown label while the resend delay runs, plain label afterwards
                        val label = if (state.intValue > 0) {
                            // Each branch opens its own replace group with a distinct key, so
                            // switching between countdown and plain label replaces that group's
                            // slots. end(false) closes the group before Text is emitted.
                            p2.startReplaceGroup(1505705705)
                            val resendIn = stringResource(R.string.signin_resend_in, arrayOf<Any>(state.intValue), p2)
                            p2.end(false)
                            resendIn
                        } else {
                            p2.startReplaceGroup(1505707516)
                            val resend = stringResource(R.string.signin_resend, p2)
                            p2.end(false)
                            resend
                        }
                        Text__4IGK_g(label, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, p2, 0, 0, 131070)
                    } else p2.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}

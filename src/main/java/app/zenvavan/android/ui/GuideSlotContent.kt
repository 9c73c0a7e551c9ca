/*
 * Re-invokes one of six composables with the arguments it captured, so the composer can run that
 * composable again. The constructors fill the same five slots in different orders. The
 * PaddingValues constructor fixes the selector at 0 and the String constructor at 6, while the
 * other two take it from the caller. invoke casts the slots back to each callee's parameter types,
 * so a selector paired with slots of other types fails with a ClassCastException.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

import app.zenvavan.android.client.ClientCallActivity
import app.zenvavan.android.client.ClientConnection
import app.zenvavan.android.client.Refreshable
import app.zenvavan.android.client.Segmented
import app.zenvavan.android.client.SubBar

/** Recomposition callbacks for several composables; [classId] selects the composable to call again. */
internal class GuideSlotContent private constructor(
    private val classId: Int,
    private val primary: Any?,
    private val secondary: Any?,
    private val selected: Int,
    private val callback: Any?,
    private val changed: Int,
) : Function2<Any, Any, Any> {

    /**
     * Builds a selector-0 instance for GuideScreen from padding, brand, selected index and
     * callback.
     */
    constructor(
        primary: PaddingValues,
        secondary: GuideBrand,
        selected: Int,
        callback: Function0<*>,
        changed: Int,
    ) : this(0, primary, secondary, selected, callback, changed)

    /**
     * Takes the selector from the caller; the remaining slots are stored untyped and only checked
     * by the casts in invoke.
     */
    constructor(
        selected: Int,
        changed: Int,
        classId: Int,
        primary: Any?,
        secondary: Any?,
        callback: Any?,
    ) : this(classId, primary, secondary, selected, callback, changed)

    constructor(
        primary: Any?,
        callback: Function0<*>,
        secondary: Function3<*, *, *, *>,
        selected: Int,
        changed: Int,
        classId: Int,
    ) : this(classId, primary, secondary, selected, callback, changed)

    constructor(
        primary: String,
        secondary: Function3<*, *, *, *>,
        callback: ComposableLambdaImpl,
        selected: Int,
        changed: Int,
    ) : this(6, primary, secondary, selected, callback, changed)

    /**
     * p2 is never read; only the composer in p1 is passed on, and the method always returns Unit.
     */
    override fun invoke(p1: Any, p2: Any): Any {
        val unit = Unit
        when (classId) {
            0 -> {
                val values = primary as PaddingValues
                val brand = secondary as GuideBrand
                val function = callback as Function0<*>
                val composer = p1 as ComposerImpl

                // changed or 1 sets the lowest bit before updateChangedFlags, the same bit the
                // GuideCheckedContent bodies test with and 1. For example, changed 6 becomes 7.
                GuideScreen(values, brand, selected, function, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }
            2 -> {
                val activity = primary as ClientCallActivity
                val connection = secondary as ClientConnection
                val function = callback as Function0<*>
                val composer = p1 as ComposerImpl

                // CallButtons is a member of the captured activity, so the activity slot supplies
                // the receiver.
                activity.CallButtons(selected, connection, function, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }
            3 -> {
                val list = primary as List<*>
                val function = secondary as Function1<*, *>
                val modifier = callback as Modifier
                val composer = p1 as ComposerImpl

                Segmented(list, selected, function, modifier, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            }
            4 -> {
                val modifier = primary as Modifier
                val function = callback as Function0<*>
                val content = secondary as ComposableLambdaImpl
                val composer = p1 as ComposerImpl

                // For selectors 4 and 5 and the fallback, the selected slot carries the change
                // flags. changed passes through untouched as the last argument, so these callees
                // never receive an index.
                Refreshable(modifier, function, content, composer, AnchoredGroupPath.updateChangedFlags(selected or 1), changed)
            }
            5 -> {
                val content = primary as ComposableLambdaImpl
                val function = callback as Function0<*>
                val actions = secondary as Function3<*, *, *, *>
                val composer = p1 as ComposerImpl

                SubBar(content, function, actions, composer, AnchoredGroupPath.updateChangedFlags(selected or 1), changed)
            }
            else -> {
                // Every selector outside 0 and 2 to 5 reaches this branch and calls MockPhone,
                // including 1 and the 6 set by the String constructor.
                val text = primary as String
                val function = secondary as Function3<*, *, *, *>
                val content = callback as ComposableLambdaImpl
                val composer = p1 as ComposerImpl

                MockPhone(text, function, content, composer, AnchoredGroupPath.updateChangedFlags(selected or 1), changed)
            }
        }
        return unit
    }
}

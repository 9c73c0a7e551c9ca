/*
 * Renders one of two settings sections as a lazy list item, with classId choosing which. The two
 * public constructors pack their different arguments into the same untyped fields. invoke casts
 * those fields back according to classId and, when the composer asks for work, emits a GroupCard
 * whose content is a remembered lambda built from the fields. Variant 1 also adds a footer text
 * below the card.
 */
package app.zenvavan.android.client

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.R


/**
 * The constructor is private so classId always matches the way the public constructors filled
 * source, callback and extra.
 */
class `ClientOtherUiKt$$ExternalSyntheticLambda41` private constructor(
    @JvmField val classId: Int,
    @JvmField val source: Any?,
    @JvmField val callback: Function<*>,
    @JvmField val state: MutableState<*>,
    @JvmField val colors: IosColors,
    @JvmField val context: Context,
    @JvmField val extra: Any?
) : Function3<Any?, Any?, Any?, Unit> {

    /**
     * Variant 0 stores the list in source, the selection callback in callback and the optional
     * second state in extra.
     */
    constructor(list: List<*>?, onSelect: Function1<*, *>, state: MutableState<*>, colors: IosColors,
            context: Context, secondState: MutableState<*>?) :
            this(0, list, onSelect, state, colors, context, secondState)

    /**
     * Variant 1 stores the prefs in source, the click callback in callback and the text in extra.
     * invoke must cast these back in the same order, or it throws ClassCastException.
     */
    constructor(flow: ClientPrefs?, context: Context, onClick: Function0<*>, colors: IosColors, text: String?,
            state: MutableState<*>) :
            this(1, flow, onClick, state, colors, context, text)

    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Unit {
        when (classId) {
            0 -> {
                val list = source as List<*>?
                val onSelect = callback as Function1<*, *>
                val secondState = extra as MutableState<*>?
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // The card is composed only when shouldExecute allows it. For example, changed =
                // 16 gives (16 and 0x11) = 16, so the second argument is false, while changed = 17
                // makes it true.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // rememberComposableLambda keeps the content lambda under its fixed key across
                    // recompositions, so the card receives the same lambda instance each time.
                    ClientStyleKt.GroupCard(null,
                            Expect_jvmKt.rememberComposableLambda(1026182252,
                                    `ClientOtherUiKt$$ExternalSyntheticLambda60`(list, onSelect, state, colors,
                                            context, secondState),
                                    composer), composer, 48)
                } else {
                    // When skipping, the composer keeps this group's earlier output unchanged.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val flow = source as ClientPrefs?
                val onClick = callback as Function0<*>
                val text = extra as String?
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The card's content gets the same fields as in variant 0, but in a different
                    // argument order.
                    ClientStyleKt.GroupCard(null,
                            Expect_jvmKt.rememberComposableLambda(1630313521,
                                    `ClientOtherUiKt$$ExternalSyntheticLambda60`(flow, context, onClick, colors, text,
                                            state), composer),
                            composer, 48)
                    // The footer is emitted after the card, as a sibling rather than inside the
                    // card's content, and its text comes from a string resource.
                    ClientStyleKt.SectionFooter(DpKt.stringResource(R.string.client_settings_awake_detail, composer),
                            composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

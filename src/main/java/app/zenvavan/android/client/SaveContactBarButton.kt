/*
 * Emits a Box node whose alpha follows enabled and places ClientStyleKt.BarButton inside it. The
 * button's click handler is a SaveContactAction kept in the slot table and rebuilt only when one
 * of the inputs it is compared on changes. Its label is FixedLabelContent kind 1 with colors,
 * remembered under a fixed key. The node follows the usual sequence: start, create or reuse, set
 * policy, locals, hash and modifier, then children and end(true).
 */
package app.zenvavan.android.client

import android.content.Context

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.node.ComposeUiNode

/** The contact editor's bar action: a save button, dimmed while saving is not enabled. */
internal class SaveContactBarButton(
    @JvmField val enabled: Boolean,
    @JvmField val context: Context,
    @JvmField val peer: String,
    @JvmField val contact: Route.EditContact,
    @JvmField val state: MutableState<String>,
    @JvmField val onSaved: () -> Unit,
    @JvmField val list: SnapshotStateList<Pair<String, String>>,
    @JvmField val colors: IosColors
) : (RowScopeInstance, ComposerImpl, Int) -> Unit {

    override fun invoke(scope: RowScopeInstance, composer: ComposerImpl, changed: Int) {
        // When shouldExecute reports nothing to redo, skipToGroupEnd keeps the previous button.
        if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 0x00000010)) {
            // Dimming is visual only. The button keeps its handler, and SaveContactAction itself
            // ignores clicks while connected and not enabled.
            val alpha = if (enabled) 1.0f else 0.4f
            val modifier = ClipKt.alpha(Modifier.Companion, alpha)
            val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only on insertion or when it differs from the remembered
            // value.
            if (composer.inserting || composer.rememberedValue() != hashCode) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, composer, hashCode, setHash)
            }
            AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
            // list is not compared, but the handler reads the rows at click time, so edits to the
            // rows of the list instance it holds are still seen.
            val changedAny = composer.changedInstance(context) or composer.changed(peer) or
                composer.changed(enabled) or composer.changedInstance(contact) or
                composer.changed(state) or composer.changed(onSaved)
            var onClick = composer.rememberedValue()
            // Composer.Empty in the slot means first composition, which always builds the handler.
            if (changedAny || onClick === Composer.Companion.Empty) {
                val save = SaveContactAction(context, peer, enabled, contact, list, onSaved, state)
                composer.updateRememberedValue(save)
                onClick = save
            }
            ClientStyleKt.BarButton(
                onClick as () -> Unit,
                Expect_jvmKt.rememberComposableLambda(
                    1836195911,
                    FixedLabelContent(colors, 1), composer
                ),
                composer, 0x00000030
            )
            // Closes the box node.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

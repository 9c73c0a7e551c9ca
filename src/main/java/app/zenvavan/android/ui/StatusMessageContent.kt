/*
 * Renders a status message from a string resource ID, and kind picks one of two forms. Kind 0
 * draws a single Text whose color is the current color scheme's error color, read from
 * LocalColorScheme. The other form builds a Box-like layout node by hand. It opens a reusable
 * node, sets its measure policy, composition locals, key hash and modifier, places StatusPill
 * inside as the only child, and then closes the node. Both forms skip to the group end when the
 * composer reports nothing to redo.
 */
package app.zenvavan.android.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.client.ClientStyleKt

// kind 0 shows the resource text in the error colour, any other kind a centred status pill.
class StatusMessageContent(val resId: Int, val kind: Int) : Function3<Any?, Any?, Any?, Unit> {

    override fun invoke(item: Any?, rawComposer: Any?, rawChanged: Any?) {
        val composer = rawComposer as ComposerImpl
        val changed = rawChanged as Int
        when (kind) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Only the text and color are given. The other arguments are default
                    // placeholders, and the last constant marks which of them use their defaults.
                    TextKt.Text__4IGK_g(
                        DpKt.stringResource(resId, composer), null,
                        (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error, 0L, null, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val vertical = 8f
                    // Starts from a full-width modifier and adds 8 above and below, with no
                    // horizontal padding.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(
                        SizeKt.FillWholeMaxWidth, 0.0f, vertical, 0.0f, vertical, 5
                    )
                    // The content is centred, and min constraints are not propagated to the child.
                    val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    // The composite key hash is computed before the node opens, so the hash set on
                    // the node matches this call site.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // Opens a node group that must be closed by composer.end(true) below, or the
                    // composer's group structure breaks.
                    composer.startReusableNode()
                    // A new node is created on first insertion, and later recompositions reuse the
                    // existing node.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, locals and modifier are written on every run, and
                    // set_impl updates the node only when a value differs.
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The hash is written only for a new node or when it differs from the one
                    // remembered, which avoids redundant node updates.
                    if (composer.inserting || composer.rememberedValue() != hashCode) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, composer, hashCode, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // The pill is emitted after the node is set up, so it becomes the box's only
                    // child.
                    ClientStyleKt.StatusPill(resId, 0, composer, null)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

/*
 * Emits the header item of the person screen as two layout nodes: a centered column with the
 * avatar, the title and an optional hint, then a row of three action tiles. Each node follows the
 * same sequence: start a reusable node, create it when inserting or reuse it otherwise, set
 * measure policy, composition locals, key hash and modifier, then compose children and close with
 * end(true). The contact held in state decides whether the hint shows and whether the third tile
 * adds or edits. Each tile's click handler stays in the slot table until the inputs it is compared
 * on change.
 */
package app.zenvavan.android.client

import android.content.Context

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material.icons.filled.AddKt
import androidx.compose.material.icons.filled.MicKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.`CallController$$ExternalSyntheticLambda7`
import app.zenvavan.android.FrameServerLambda7
import app.zenvavan.android.R

/**
 * Person screen header: avatar, name, an "unsaved" hint when no contact matches,
 * and a row of call / message / add-or-edit actions.
 */
internal class PersonHeaderContent(
    @JvmField val s: String,
    @JvmField val colors: IosColors,
    @JvmField val state: MutableState<*>,
    @JvmField val context: Context,
    @JvmField val list: List<Any?>,
    @JvmField val function: (Any?) -> Unit,
    @JvmField val contact: Route.Person,
    @JvmField val state1: MutableState<*>
) : (LazyItemScopeImpl, ComposerImpl, Int) -> Unit {

    override fun invoke(scope: LazyItemScopeImpl, composer: ComposerImpl, changed: Int) {
        // When shouldExecute reports nothing to redo, skipToGroupEnd keeps the header from the
        // last composition.
        if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 0x00000010)) {
            val element = SizeKt.FillWholeMaxWidth
            val f = 8f
            val f1 = 16f
            // The column is full width with 8 above and 16 below.
            val modifier = OffsetKt.`padding_qDBjuR0$default`(element, 0.0f, f, 0.0f, f1, 5)
            val horizontal = Alignment.Companion.CenterHorizontally
            // Children stack from the top and are centered horizontally.
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontal, composer, 48)
            // The key hash, local scope and materialized modifier are captured before the node
            // starts, so the set_impl calls can push them into it.
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            composer.startReusableNode()
            // A node is created only while inserting. On later compositions, useNode takes the one
            // already in place.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            AnchoredGroupPath.set_impl(composer, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, map, setLocals)
            val setHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written on insertion or when it differs from the remembered value,
            // not on every pass.
            if (composer.inserting || composer.rememberedValue() != hashCode) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, composer, hashCode, setHash)
            }
            val setModifier = ComposeUiNode.Companion.SetModifier
            AnchoredGroupPath.set_impl(composer, modifier1, setModifier)
            // s feeds both the avatar, at size 84, and the title text.
            ClientStyleKt.GradientAvatar_rAjV9yQ(s, 84f, composer, 48)
            val companion = Modifier.Companion
            OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 10f))
            val label = colors.label
            val sp = DpKt.getSp(24)
            val weight = FontWeight.Bold
            val style = TextStyle(0L, 0L, null, 0L, 0, 3, 0L, 16711679)
            // The title is drawn in colors.label at 24 sp bold, with 24 of horizontal padding.
            TextKt.Text__4IGK_g(
                s, OffsetKt.`padding_VpY3zN4$default`(companion, 24f, 0.0f, 2), label, sp, weight, null,
                0L, null, null, 0L, 2, false, 2, 0, style, composer, 199728, 3120, 55248
            )
            // Both branches open a replace group with its own key. Switching between a found
            // contact and none therefore swaps that group instead of shifting the slots after it.
            if ((state.value as Contact?) == null) {
                composer.startReplaceGroup(-792359866)
                TextKt.Text__4IGK_g(
                    DpKt.stringResource(R.string.client_contact_unsaved, composer), null, colors.secondary,
                    DpKt.getSp(15), null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058
                )
            } else {
                composer.startReplaceGroup(1196516760)
            }
            // end(false) closes the replace group and end(true) closes the column node.
            composer.end(false)
            composer.end(true)
            // The row fills the width with 16 at each side and 8 below.
            val modifier2 = OffsetKt.`padding_qDBjuR0$default`(element, f1, 0.0f, f1, f, 2)
            // Tiles are spaced 12 apart and aligned to the top.
            val policy1 = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(12f), Alignment.Companion.Top, composer, 6)
            val hashCode1 = composer.compositeKeyHashCode.hashCode()
            val map1 = composer.currentCompositionLocalScope()
            val modifier3 = AbsoluteAlignment.materializeModifier(composer, modifier2)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, policy1, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, map1, setLocals)
            if (composer.inserting || composer.rememberedValue() != hashCode1) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode1, composer, hashCode1, setHash)
            }
            AnchoredGroupPath.set_impl(composer, modifier3, setModifier)
            val call = AddKt.getCall()
            val s1 = DpKt.stringResource(R.string.client_dial_button, composer)
            // The dial tile is enabled only while Client.connected is true and Client.connection
            // is null.
            val canDial = Client.connected && Client.connection == null
            val modifier4 = RowScopeInstance.`weight$default`()
            // The dial handler is rebuilt when context or list is a different instance, or on
            // first composition when the slot still holds Composer.Empty.
            val z1 = composer.changedInstance(context) or composer.changedInstance(list)
            var onDial = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (z1 || onDial === empty) {
                onDial = `CallController$$ExternalSyntheticLambda7`(context, list, state1, 8)
                composer.updateRememberedValue(onDial)
            }
            PhoneKey.ActionTile(call, s1, canDial, modifier4, onDial as () -> Unit, composer, 0)
            val chat = AddKt.getChat()
            val s2 = DpKt.stringResource(R.string.client_action_message, composer)
            val modifier5 = RowScopeInstance.`weight$default`()
            // The message handler is rebuilt when function changes by equality or list changes by
            // instance.
            val z2 = composer.changed(function) or composer.changedInstance(list)
            var onMessage = composer.rememberedValue()
            if (z2 || onMessage === empty) {
                onMessage = FrameServerLambda7(17, function, list)
                composer.updateRememberedValue(onMessage)
            }
            PhoneKey.ActionTile(chat, s2, true, modifier5, onMessage as () -> Unit, composer, 384)
            // Icon and label both read state.value, so they change together when the contact
            // appears or goes.
            val vector = if ((state.value as Contact?) != null) MicKt.getEdit() else MicKt.getPersonAdd()
            val s3 = DpKt.stringResource(
                if ((state.value as Contact?) != null) R.string.client_contact_edit else R.string.client_contact_add,
                composer
            )
            val modifier6 = RowScopeInstance.`weight$default`()
            // The edit handler is rebuilt when context changes instance, or when state, contact or
            // function change by equality.
            val z3 = composer.changedInstance(context) or composer.changed(state)
            val z4 = composer.changed(contact) or z3 or composer.changed(function)
            var onEdit = composer.rememberedValue()
            if (z4 || onEdit === empty) {
                // Kind 1 behaves the same as kind 0 in PersonEditorAction.
                val edit = PersonEditorAction(context, contact, function, state, 1)
                composer.updateRememberedValue(edit)
                onEdit = edit
            }
            PhoneKey.ActionTile(vector, s3, true, modifier6, onEdit as () -> Unit, composer, 384)
            // Closes the row node, which ends the header.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

package app.zenvavan.android.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.`FillNode$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.TextFieldSize
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.material.icons.filled.MicKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.ParagraphKt
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.`BridgeService$$ExternalSyntheticLambda34`
import app.zenvavan.android.R
import app.zenvavan.android.client.EmptyState
import app.zenvavan.android.client.Filters
import app.zenvavan.android.client.GroupCard
import app.zenvavan.android.client.SectionFooter
import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda0`
import rikka.sui.Sui

// One class backs several three-argument lambdas; kind selects the body that runs.
class GuideLambda8(
    private val kind : Int,
    private val captured : Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Each branch casts captured and p1..p3 to the types its caller passes; a kind paired with
     * other argument types fails with a ClassCastException.
     */
    override fun invoke(p1: Any?,p2: Any?,p3: Any?,) : Any? = when (kind) {
        0 -> {
            val brand = captured as GuideBrand
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            // (mask and 17) != 16 is false only when bit 4 is set and bit 0 is clear, as for mask
            // 16 or 18; then skipToGroupEnd may run in place of the body.
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                MockRow(DpKt.stringResource(R.string.guide_m_device_name,composer,),"Phone",null,false,null,composer,48,28,)
                MockRow(DpKt.stringResource(R.string.guide_m_model,composer,),"A1234",null,false,null,composer,48,28,)
                MockRow(DpKt.stringResource(R.string.guide_m_android,composer,),"14",null,false,null,composer,48,28,)
                // For XIAOMI the last row shows the MIUI label and version; other brands show the
                // build label and build number.
                val xiaomi = GuideBrand.XIAOMI
                // Only this row carries the tap7 hint, so it is the one row that differs from the
                // three above.
                MockRow(
                    DpKt.stringResource(if (brand == xiaomi) R.string.guide_m_miui else R.string.guide_m_build,composer,),
                    if (brand == xiaomi) "14.0.3" else "UP1A.231005.007",
                    null,
                    false,
                    DpKt.stringResource(R.string.guide_m_tap7,composer,),
                    composer,
                    0,
                    12,
                )
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        1 -> {
            val observer = captured as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
            val change = p2 as PointerInputChange
            observer.`f$0`.onStart_k_4lQ0M(change.position,)
            Unit
        }
        2 -> {
            val size = captured as TextFieldSize
            val scope = p1 as MeasureScope
            val measurable = p2 as Measurable
            val constraints = p3 as Constraints
            // Each packed dimension is clamped into the incoming range, so the child is never
            // measured outside the parent's constraints. For example, a minimum width of 100 under
            // a width range of 0..80 measures at 80.
            val minSize = size.minSize
            val value = constraints.value
            // The minimum size is packed as width in the high and height in the low 32 bits.
            val placeable = measurable.measure_BRTryo0(
                Constraints.`copy_Zbe2FdA$default`(
                    value,
                    Sui.coerceIn((minSize shr 32).toInt(),Constraints.getMinWidth_impl(value,),Constraints.getMaxWidth_impl(value,),),
                    0,
                    Sui.coerceIn((0xffffffffL and minSize).toInt(),Constraints.getMinHeight_impl(value,),Constraints.getMaxHeight_impl(value,),),
                    0,
                    10,
                ),
            )
            // The layout takes the placeable's exact size.
            scope.layout(placeable.width,placeable.height,emptyMap(),`FillNode$$ExternalSyntheticLambda0`(placeable,6,),)
        }
        3 -> {
            val node = captured as CoreTextFieldSemanticsModifierNode
            // With relativeToOriginal false, both offsets are mapped from transformed text back to
            // original text before any check.
            var start = p1 as Int
            var end = p2 as Int
            val relativeToOriginal = p3 as Boolean
            if (!relativeToOriginal) {
                start = node.offsetMapping.transformedToOriginal(start,)
            }
            if (!relativeToOriginal) {
                end = node.offsetMapping.transformedToOriginal(end,)
            }
            var handled = true
            if (node.enabled) {
                val selection = node.value.selection
                // The selection packs start in the high 32 bits and end in the low 32. A request
                // equal to the current selection returns false.
                if (start != (selection shr 32).toInt() || end != (0xffffffffL and selection).toInt()) {
                    val state = HandleState.None
                    // Min and max let a reversed range pass. With text length 5, (4,2) is accepted
                    // and (0,6) is rejected.
                    if (Math.min(start,end,) >= 0 && Math.max(start,end,) <= node.value.annotatedString.text.length) {
                        // Selection mode starts only for a non-empty range given in transformed
                        // offsets. Every other accepted range hides the toolbar and handles.
                        if (!relativeToOriginal && start != end) {
                            node.manager.`enterSelectionMode$foundation_release`(true,)
                        } else {
                            val manager = node.manager
                            manager.updateFloatingToolbar(false,)
                            manager.setHandleState(state,)
                        }
                        // The text stays the same and only the selection is replaced. The
                        // composition is passed as null.
                        node.state.onValueChange.invoke(TextFieldValue(node.value.annotatedString,ParagraphKt.TextRange(start,end,),null,),)
                    } else {
                        // An out-of-range request also hides the toolbar and handles, then reports
                        // false.
                        val manager = node.manager
                        manager.updateFloatingToolbar(false,)
                        manager.setHandleState(state,)
                        handled = false
                    }
                } else {
                    handled = false
                }
            } else {
                handled = false
            }
            // This is true only when the node is enabled, the range differs and it fits the text.
            handled
        }
        4 -> {
            val service = captured as BridgeService
            val code = p1 as Int
            val text = p2 as String
            val extra = p3 as Int?
            service.bridge.execute(`BridgeService$$ExternalSyntheticLambda34`(service,code,text,extra,),)
            Unit
        }
        5 -> {
            val filters = captured as Filters
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                // An 8 dp spacer comes before the filters card.
                OffsetKt.Spacer(composer,SizeKt.size_3ABfNKs(Modifier,8f,),)
                GroupCard(null,Expect_jvmKt.rememberComposableLambda(958_333_724,`StringsKt__StringsKt$$ExternalSyntheticLambda0`(
                    18,
                    filters,
                ),composer,),composer,48,)
                SectionFooter(DpKt.stringResource(R.string.client_filters_spam_detail,composer,),composer,0,)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        6 -> {
            val msg = captured as String
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                // The subtitle is an empty string, and msg is the only text shown.
                EmptyState(MicKt.getFolder(),msg,"",null,composer,384,)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        7 -> {
            val info = captured as AppUpdates.Info
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                UpdateCard(info,composer,0,)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        8 -> {
            val callStatus = captured as BridgeService.Status
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                CallCard(callStatus.call,callStatus.number,callStatus.audio,callStatus.clientAndroid,composer,0,)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        else -> {
            val content = captured as ComposableLambdaImpl
            val composer = p2 as ComposerImpl
            val mask = p3 as Int
            if (composer.shouldExecute(mask and 1,(mask and 17) != 16,)) {
                // Emits a Column node by hand and runs the content inside it.
                val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top,Alignment.Companion.Start,composer,0,)
                val hashCode = composer.compositeKeyHashCode.hashCode()
                val locals = composer.currentCompositionLocalScope()
                val modifier = AbsoluteAlignment.materializeModifier(composer,Modifier,)
                val constructor = ComposeUiNode.Companion.Constructor
                // The node opened here is closed by end(true) below, after the content has run.
                composer.startReusableNode()
                // A new node is created only while inserting; otherwise the existing node is
                // reused.
                if (composer.inserting) {
                    composer.createNode(constructor,)
                } else {
                    composer.useNode()
                }
                // Policy, locals, key hash and modifier are all applied before content runs, so
                // the children compose into a fully configured node.
                AnchoredGroupPath.set_impl(composer,policy,ComposeUiNode.Companion.SetMeasurePolicy,)
                AnchoredGroupPath.set_impl(composer,locals,ComposeUiNode.Companion.SetResolvedCompositionLocals,)
                val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                // The key hash is written only on insert or when the remembered hash differs from
                // the current one.
                if (composer.inserting || composer.rememberedValue() != hashCode) {
                    `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode,composer,hashCode,setKeyHash,)
                }
                AnchoredGroupPath.set_impl(composer,modifier,ComposeUiNode.Companion.SetModifier,)
                content.invoke(composer,0,)
                composer.end(true,)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}

package app.zenvavan.android.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.filled.MicKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.CallSteps
import app.zenvavan.android.R
import app.zenvavan.android.client.EmptyState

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
        4 -> {
            val service = captured as BridgeService
            val code = p1 as Int
            val text = p2 as String
            val extra = p3 as Int?
            service.bridge.execute(CallSteps(service,code,text,extra,),)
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

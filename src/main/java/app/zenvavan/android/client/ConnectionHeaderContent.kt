/*
 * Draws a composable body from a two-argument function object. The constructor stores its inputs
 * in untyped fields, and invoke casts them back. invoke takes a ComposerImpl and an Int of change
 * flags, emits UI directly through the composer and always returns Unit. It draws a connection
 * status header followed by a scan row.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.filled.AddKt
import androidx.compose.material.icons.filled.MicKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.R

/**
 * Implements Function2 so it can be passed where content taking a composer and change flags is
 * expected. The constructor is the only place kind and the fields are set, and nothing
 * changes them afterwards.
 */
class ConnectionHeaderContent : Function2<Any?, Any?, Any?> {
    /**
     * The 2 set by the ClientPrefs constructor; invoke draws the status header for it.
     */
    val kind: Int
    /**
     * Holds the ClientPrefs. invoke casts it without checking.
     */
    val source: Any
    /**
     * Supplies every color the header uses: secondary, label, brand, red and green are read from
     * it on each invocation, so a new palette shows on the next recomposition.
     */
    val colors: IosColors
    /**
     * Formats the battery text.
     */
    val context: Context
    /**
     * Holds the device name String.
     */
    val argument: Any
    /**
     * Holds the scan callback.
     */
    val stateOrCallback: Any

    /**
     * The body first asks the composer whether it must run at all. If not, skipToGroupEnd keeps
     * what was emitted before. Otherwise it emits its layout with raw composer calls. Every
     * startReplaceGroup and startReusableNode needs its matching end, in order, or the slot table
     * goes out of step for every sibling composed after it.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val companion = Modifier
        val unit = Unit
        when (kind) {
            else -> {
                // flow's paired flag picks the header icon and the scan label. onScan goes to the
                // scan row, and deviceName feeds the title and the status texts.
                val flow = source as ClientPrefs
                val onScan = stateOrCallback as Function0<Unit>
                val deviceName = argument as String
                val impl = o as ComposerImpl
                val flags = o1 as Int
                if (impl.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    val element = SizeKt.FillWholeMaxWidth
                    val spacing = 16f
                    // The row gets 20 horizontal and 16 vertical padding. The same 16 is reused
                    // below as the spacer width between the icon and the text.
                    val rowModifier = OffsetKt.padding_VpY3zN4(element, 20f, spacing)
                    val vertical = Alignment.CenterVertically
                    val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
                    val rowHash = impl.compositeKeyHashCode.hashCode()
                    val rowLocals = impl.currentCompositionLocalScope()
                    val rowMaterialized = AbsoluteAlignment.materializeModifier(impl, rowModifier)
                    val constructor = ComposeUiNode.Constructor
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(impl, rowLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != rowHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(rowHash, impl, rowHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(impl, rowMaterialized, setModifier)
                    // The header icon is chosen in this order. An unpaired flow shows the 44 logo.
                    // Otherwise a refusal reason wins over the connected state, so a refused
                    // device gets the red error icon even while connected is true. Connected shows
                    // a green check, and anything else shows the search icon in the secondary
                    // color.
                    if (!flow.paired) {
                        impl.startReplaceGroup(-1079319485)
                        // The logo has no content description and is drawn at 44 square, which is
                        // larger than the 34 used by the status icons.
                        ImageKt.Image(DpKt.painterResource(R.drawable.logo_mark, impl), null,
                                SizeKt.size_3ABfNKs(companion, 44f), null, null, 0.0f, impl, 432, 120)
                        impl.end(false)
                    } else {
                        if (Client.refused != null) {
                            impl.startReplaceGroup(900956723)
                            // The vector is built once and kept in a static field. Later
                            // compositions, and any other code reading the same field, reuse it
                            // instead of rebuilding the path.
                            var vector = MicKt._errorOutline
                            if (vector == null) {
                                // The viewport and size are both 24. The path is filled black, and
                                // the Icon call tints it, so the fill color never shows.
                                val builder = ImageVector.Builder("Filled.ErrorOutline", 24.0f,
                                        24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                                val color = SolidColor(Color.Black)
                                val result = PathBuilder()
                                result.moveTo(11.0f, 15.0f)
                                result.horizontalLineToRelative(2.0f)
                                result.verticalLineToRelative(2.0f)
                                result.horizontalLineToRelative(-2.0f)
                                result.close()
                                result.moveTo(11.0f, 7.0f)
                                result.horizontalLineToRelative(2.0f)
                                result.verticalLineToRelative(6.0f)
                                result.horizontalLineToRelative(-2.0f)
                                result.close()
                                result.moveTo(11.99f, 2.0f)
                                result.curveTo(6.47f, 2.0f, 2.0f, 6.48f, 2.0f, 12.0f)
                                result.reflectiveCurveToRelative(4.47f, 10.0f, 9.99f, 10.0f)
                                result.curveTo(17.52f, 22.0f, 22.0f, 17.52f, 22.0f, 12.0f)
                                result.reflectiveCurveTo(17.52f, 2.0f, 11.99f, 2.0f)
                                result.close()
                                result.moveTo(12.0f, 20.0f)
                                result.curveToRelative(-4.42f, 0.0f, -8.0f, -3.58f, -8.0f, -8.0f)
                                result.reflectiveCurveToRelative(3.58f, -8.0f, 8.0f, -8.0f)
                                result.reflectiveCurveToRelative(8.0f, 3.58f, 8.0f, 8.0f)
                                result.reflectiveCurveToRelative(-3.58f, 8.0f, -8.0f, 8.0f)
                                result.close()
                                // The finished path is added to the builder as one filled path,
                                // and build() freezes it into an ImageVector.
                                builder.addPath(result.nodes, fill =
                                        color)
                                vector = builder.build()
                                MicKt._errorOutline = vector
                            }
                            val red = colors.red
                            // The red tint and 34 size make the refused state stand out from the
                            // green and secondary variants, which use the same size.
                            IconKt.Icon_ww6aTOc(vector, null, SizeKt.size_3ABfNKs(companion, 34f), red, impl, 432, 0)
                            impl.end(false)
                        } else if (Client.connected) {
                            impl.startReplaceGroup(901084722)
                            // The check icon comes from a shared getter, so this branch builds no
                            // path itself.
                            val checkCircle = AddKt.getCheckCircle()
                            val green = colors.green
                            IconKt.Icon_ww6aTOc(checkCircle, null, SizeKt.size_3ABfNKs(companion, 34f), green, impl,
                                    432, 0)
                            impl.end(false)
                        } else {
                            impl.startReplaceGroup(901201809)
                            // Uses the same build-once caching as the error icon, through a
                            // different static field.
                            var vector = RectKt._wifiFind
                            if (vector == null) {
                                val builder = ImageVector.Builder("Filled.WifiFind", 24.0f,
                                        24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                                val black = Color.Black
                                val color = SolidColor(black)
                                // This icon is made of two separately added filled paths, both
                                // black before tinting.
                                val result = `BackEventCompat$$ExternalSyntheticOutline0`.m(11.0f, 14.0f)
                                result.curveToRelative(0.0f, -3.36f, 2.64f, -6.0f, 6.0f, -6.0f)
                                result.curveToRelative(2.2f, 0.0f, 4.08f, 1.13f, 5.13f, 2.86f)
                                result.lineTo(24.0f, 8.98f)
                                result.curveTo(20.93f, 5.9f, 16.69f, 4.0f, 12.0f, 4.0f)
                                result.curveTo(7.31f, 4.0f, 3.07f, 5.9f, 0.0f, 8.98f)
                                result.lineTo(12.0f, 21.0f)
                                result.lineToRelative(1.86f, -1.87f)
                                result.curveTo(12.14f, 18.09f, 11.0f, 16.2f, 11.0f, 14.0f)
                                result.close()
                                builder.addPath(result.nodes, fill =
                                        color)
                                val color1 = SolidColor(black)
                                val result1 = `BackEventCompat$$ExternalSyntheticOutline0`.m(21.0f, 14.0f)
                                result1.curveToRelative(0.0f, -2.24f, -1.76f, -4.0f, -4.0f, -4.0f)
                                result1.reflectiveCurveToRelative(-4.0f, 1.76f, -4.0f, 4.0f)
                                result1.curveToRelative(0.0f, 2.24f, 1.76f, 4.0f, 4.0f, 4.0f)
                                result1.curveToRelative(0.75f, 0.0f, 1.44f, -0.21f, 2.03f, -0.56f)
                                result1.lineTo(21.59f, 20.0f)
                                result1.lineTo(23.0f, 18.59f)
                                result1.lineToRelative(-2.56f, -2.56f)
                                result1.curveTo(20.79f, 15.44f, 21.0f, 14.75f, 21.0f, 14.0f)
                                result1.close()
                                result1.moveTo(15.0f, 14.0f)
                                result1.curveToRelative(0.0f, -1.12f, 0.88f, -2.0f, 2.0f, -2.0f)
                                result1.reflectiveCurveToRelative(2.0f, 0.88f, 2.0f, 2.0f)
                                result1.curveToRelative(0.0f, 1.12f, -0.88f, 2.0f, -2.0f, 2.0f)
                                result1.reflectiveCurveTo(15.0f, 15.12f, 15.0f, 14.0f)
                                result1.close()
                                builder.addPath(result1.nodes, fill =
                                        color1)
                                vector = builder.build()
                                RectKt._wifiFind = vector
                            }
                            val secondary = colors.secondary
                            IconKt.Icon_ww6aTOc(vector, null, SizeKt.size_3ABfNKs(companion, 34f), secondary, impl,
                                    432, 0)
                            impl.end(false)
                        }
                    }
                    // The spacer is 16 wide. With 20 of row padding, the text column starts at 20
                    // + 44 + 16 = 80 beside the logo, or at 70 beside a 34 status icon.
                    OffsetKt.Spacer(impl, SizeKt.width_3ABfNKs(spacing))
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, impl, 0)
                    val columnHash = impl.compositeKeyHashCode.hashCode()
                    val columnLocals = impl.currentCompositionLocalScope()
                    // The column has no extra modifier, so it takes only the width its texts need.
                    val columnMaterialized = AbsoluteAlignment.materializeModifier(impl, companion)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, columnLocals, setLocals)
                    if (impl.inserting || impl.rememberedValue() != columnHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(columnHash, impl, columnHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, columnMaterialized, setModifier)
                    val title: String
                    // The title reads Client.prefs.paired rather than flow.paired, and being
                    // unpaired takes priority over any refusal reason.
                    if (!Client.prefs.paired) {
                        title = `BackEventCompat$$ExternalSyntheticOutline0`.m(impl, -1625824110,
                                R.string.ios_not_connected_yet, impl, false)
                    } else if (Client.refused != null) {
                        impl.startReplaceGroup(-1625821662)
                        val refused = Client.refused!!
                        // Maps the refusal reason sent by the computer to a title
                        val titleId = when (refused) {
                            "wrong_key" -> R.string.client_refused_key_title
                            "replaced" -> R.string.client_refused_replaced_title
                            "auth" -> R.string.client_refused_key_title
                            "license" -> R.string.client_refused_license_title
                            "subscription" -> R.string.client_refused_subscription_title
                            else -> R.string.client_refused_version_title
                        }
                        // "wrong_key" and "auth" share the key title. Any reason outside the five
                        // listed falls back to the version title.
                        title = DpKt.stringResource(titleId, impl)
                        impl.end(false)
                    } else {
                        impl.startReplaceGroup(-1625820312)
                        impl.end(false)
                        // When paired and not refused, the title is the device name given to the
                        // constructor. The empty group keeps this branch's slot layout distinct
                        // from the others.
                        title = deviceName
                    }
                    // The title is drawn at 18 sp, semibold, in the label color.
                    TextKt.Text__4IGK_g(title, null, colors.label, DpKt.getSp(18), FontWeight.SemiBold, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, impl, 199680, 0, 131026)
                    val prefs = Client.prefs
                    val detail: String
                    // The detail is chosen by the first match in this order: not paired, refused,
                    // enabled (with its connected and engine sub-cases), and otherwise
                    // disconnected.
                    if (!prefs.paired) {
                        detail = `BackEventCompat$$ExternalSyntheticOutline0`.m(impl, 313286792,
                                R.string.ios_scan_detail, impl, false)
                    } else if (Client.refused != null) {
                        impl.startReplaceGroup(313289189)
                        val refused = Client.refused!!
                        val detailId = when (refused) {
                            "wrong_key" -> R.string.client_refused_key_detail
                            "replaced" -> R.string.client_refused_replaced_detail
                            "auth" -> R.string.client_refused_key_detail
                            "license" -> R.string.client_refused_license_detail
                            "subscription" -> R.string.client_refused_subscription_detail
                            else -> R.string.client_refused_version_detail
                        }
                        // The refusal detail uses the same reason mapping as the title, with the
                        // device name filled into the text.
                        detail = DpKt.stringResource(detailId, arrayOf<Any>(deviceName), impl)
                        impl.end(false)
                    } else if (prefs.enabled) {
                        // A connection without the engine shows its own text, which takes priority
                        // over the carrier and battery status.
                        if (Client.connected && !Client.engine) {
                            impl.startReplaceGroup(313294070)
                            detail = DpKt.stringResource(R.string.client_status_no_engine, arrayOf<Any>(deviceName), impl)
                            impl.end(false)
                        } else if (Client.connected) {
                            impl.startReplaceGroup(1122630832)
                            // Carriers of all SIMs are only listed when there is more than one
                            val simSignals = Client.simSignals.takeIf { it.size > 1 }
                            // For example, carriers "X", "" and "Y" give "X · Y". If every carrier
                            // is empty, the join yields "", and the next check turns that into
                            // null so the fallbacks apply.
                            var carrier: String? = simSignals
                                    ?.map { it.carrier }
                                    ?.filter { it.length > 0 }
                                    ?.joinToString(" \u00b7 ")
                            if (carrier != null && carrier.length == 0) {
                                carrier = null
                            }
                            // The fallbacks are tried in order: Client.carrier first, then the
                            // first SIM's carrier if non-empty. With no SIMs or an empty carrier,
                            // carrier stays null.
                            if (carrier == null) {
                                carrier = Client.carrier
                                if (carrier == null) {
                                    val sim = Client.sims.firstOrNull()
                                    carrier = if (sim == null || sim.carrier.length <= 0) null else sim.carrier
                                }
                            }
                            // The status joins the carrier and the battery text with " · " and
                            // drops whichever is null. For example, carrier "X" and battery 80
                            // give "X · " followed by the client_battery text for 80. With
                            // neither, the result is empty.
                            val battery = Client.battery
                            var status = arrayOf(carrier,
                                    if (battery != null) context.getString(R.string.client_battery, battery.toInt())
                                    else null).filterNotNull().joinToString(" \u00b7 ")
                            // An empty status falls back to the generic connected text, so the
                            // detail line is never blank while connected.
                            if (status.length == 0) {
                                status = DpKt.stringResource(R.string.ios_connected, impl)
                            }
                            detail = status
                            impl.end(false)
                        } else {
                            impl.startReplaceGroup(1122701047)
                            // Only the first saved network is named. An empty network list falls
                            // through to the text built from the device name.
                            val network = prefs.networks.firstOrNull()
                            var looking: String?
                            if (network == null) {
                                impl.startReplaceGroup(1122727551)
                                impl.end(false)
                                looking = null
                            } else {
                                impl.startReplaceGroup(1122727552)
                                looking = DpKt.stringResource(R.string.client_status_looking_network, arrayOf<Any>(network),
                                        impl)
                                impl.end(false)
                            }
                            // looking can be null here only when there was no network, because
                            // stringResource returns a String.
                            if (looking == null) {
                                impl.startReplaceGroup(313314299)
                                looking = DpKt.stringResource(R.string.client_status_looking_detail, arrayOf<Any>(deviceName),
                                        impl)
                                impl.end(false)
                            } else {
                                impl.startReplaceGroup(313310827)
                                impl.end(false)
                            }
                            detail = looking
                            impl.end(false)
                        }
                    } else {
                        // With pairing in place, no refusal, and prefs not enabled, the
                        // disconnected text is shown whatever the connection flags say.
                        detail = `BackEventCompat$$ExternalSyntheticOutline0`.m(impl, 313291241,
                                R.string.ios_disconnected, impl, false)
                    }
                    // The detail is drawn at 15 sp in the secondary color under the title.
                    TextKt.Text__4IGK_g(detail, null, colors.secondary, DpKt.getSp(15), null, null, 0L, null, null, 0L,
                            0, false, 0, 0, null, impl, 3072, 0, 131058)
                    // Closes the column node and then the row node, the reverse of the order in
                    // which they were opened.
                    impl.end(true)
                    impl.end(true)
                    // 80f equals 20 + 44 + 16, the start of the text column when the logo is
                    // shown.
                    ClientStyleKt.RowDivider_kHDZbjc(80f, impl, 6, 0)
                    // The label switches on flow.paired, giving the ios_scan_again text once
                    // paired and the ios_scan text before.
                    val scanLabel = DpKt.stringResource(if (flow.paired) R.string.ios_scan_again else R.string.ios_scan,
                            impl)
                    val brand = colors.brand
                    // The scanner icon is cached in a static field the same way, and is built from
                    // many small filled squares in a single path.
                    var vector = MicKt._qrCodeScanner
                    if (vector == null) {
                        val builder = ImageVector.Builder("Filled.QrCodeScanner", 24.0f, 24.0f,
                                24.0f, 24.0f, 0L, 0, false, 96)
                        val color = SolidColor(Color.Black)
                        val result = PathBuilder()
                        result.moveTo(9.5f, 6.5f)
                        result.verticalLineToRelative(3.0f)
                        result.horizontalLineToRelative(-3.0f)
                        result.verticalLineToRelative(-3.0f)
                        result.horizontalLineTo(9.5f)
                        result.moveTo(11.0f, 5.0f)
                        result.horizontalLineTo(5.0f)
                        result.verticalLineToRelative(6.0f)
                        result.horizontalLineToRelative(6.0f)
                        result.verticalLineTo(5.0f)
                        result.lineTo(11.0f, 5.0f)
                        result.close()
                        result.moveTo(9.5f, 14.5f)
                        result.verticalLineToRelative(3.0f)
                        result.horizontalLineToRelative(-3.0f)
                        result.verticalLineToRelative(-3.0f)
                        result.horizontalLineTo(9.5f)
                        result.moveTo(11.0f, 13.0f)
                        result.horizontalLineTo(5.0f)
                        result.verticalLineToRelative(6.0f)
                        result.horizontalLineToRelative(6.0f)
                        result.verticalLineTo(13.0f)
                        result.lineTo(11.0f, 13.0f)
                        result.close()
                        result.moveTo(17.5f, 6.5f)
                        result.verticalLineToRelative(3.0f)
                        result.horizontalLineToRelative(-3.0f)
                        result.verticalLineToRelative(-3.0f)
                        result.horizontalLineTo(17.5f)
                        result.moveTo(19.0f, 5.0f)
                        result.horizontalLineToRelative(-6.0f)
                        result.verticalLineToRelative(6.0f)
                        result.horizontalLineToRelative(6.0f)
                        result.verticalLineTo(5.0f)
                        result.lineTo(19.0f, 5.0f)
                        result.close()
                        result.moveTo(13.0f, 13.0f)
                        result.horizontalLineToRelative(1.5f)
                        result.verticalLineToRelative(1.5f)
                        result.horizontalLineTo(13.0f)
                        result.verticalLineTo(13.0f)
                        result.close()
                        result.moveTo(14.5f, 14.5f)
                        result.horizontalLineTo(16.0f)
                        result.verticalLineTo(16.0f)
                        result.horizontalLineToRelative(-1.5f)
                        result.verticalLineTo(14.5f)
                        result.close()
                        result.moveTo(16.0f, 13.0f)
                        result.horizontalLineToRelative(1.5f)
                        result.verticalLineToRelative(1.5f)
                        result.horizontalLineTo(16.0f)
                        result.verticalLineTo(13.0f)
                        result.close()
                        result.moveTo(13.0f, 16.0f)
                        result.horizontalLineToRelative(1.5f)
                        result.verticalLineToRelative(1.5f)
                        result.horizontalLineTo(13.0f)
                        result.verticalLineTo(16.0f)
                        result.close()
                        result.moveTo(14.5f, 17.5f)
                        result.horizontalLineTo(16.0f)
                        result.verticalLineTo(19.0f)
                        result.horizontalLineToRelative(-1.5f)
                        result.verticalLineTo(17.5f)
                        result.close()
                        result.moveTo(16.0f, 16.0f)
                        result.horizontalLineToRelative(1.5f)
                        result.verticalLineToRelative(1.5f)
                        result.horizontalLineTo(16.0f)
                        result.verticalLineTo(16.0f)
                        result.close()
                        result.moveTo(17.5f, 14.5f)
                        result.horizontalLineTo(19.0f)
                        result.verticalLineTo(16.0f)
                        result.horizontalLineToRelative(-1.5f)
                        result.verticalLineTo(14.5f)
                        result.close()
                        result.moveTo(17.5f, 17.5f)
                        result.horizontalLineTo(19.0f)
                        result.verticalLineTo(19.0f)
                        result.horizontalLineToRelative(-1.5f)
                        result.verticalLineTo(17.5f)
                        result.close()
                        result.moveTo(22.0f, 7.0f)
                        result.horizontalLineToRelative(-2.0f)
                        result.verticalLineTo(4.0f)
                        result.horizontalLineToRelative(-3.0f)
                        result.verticalLineTo(2.0f)
                        result.horizontalLineToRelative(5.0f)
                        result.verticalLineTo(7.0f)
                        result.close()
                        result.moveTo(22.0f, 22.0f)
                        result.verticalLineToRelative(-5.0f)
                        result.horizontalLineToRelative(-2.0f)
                        result.verticalLineToRelative(3.0f)
                        result.horizontalLineToRelative(-3.0f)
                        result.verticalLineToRelative(2.0f)
                        result.horizontalLineTo(22.0f)
                        result.close()
                        result.moveTo(2.0f, 22.0f)
                        result.horizontalLineToRelative(5.0f)
                        result.verticalLineToRelative(-2.0f)
                        result.horizontalLineTo(4.0f)
                        result.verticalLineToRelative(-3.0f)
                        result.horizontalLineTo(2.0f)
                        result.verticalLineTo(22.0f)
                        result.close()
                        result.moveTo(2.0f, 2.0f)
                        result.verticalLineToRelative(5.0f)
                        result.horizontalLineToRelative(2.0f)
                        result.verticalLineTo(4.0f)
                        result.horizontalLineToRelative(3.0f)
                        result.verticalLineTo(2.0f)
                        result.horizontalLineTo(2.0f)
                        result.close()
                        builder.addPath(result.nodes, fill = color)
                        vector = builder.build()
                        MicKt._qrCodeScanner = vector
                    }
                    // Passes the label, brand color, cached scanner icon and onScan to GroupRow,
                    // so the callback given to the ClientPrefs constructor reaches the scan row
                    // unchanged.
                    ClientStyleKt.GroupRow_FU0evQE(scanLabel, null, brand, vector, false, onScan, impl, 0, 18)
                } else {
                    impl.skipToGroupEnd()
                }
                return unit
            }
        }
    }

    /**
     * Builds the status header. peer is the device name used in the title and status texts, and onScan is the
     * scan callback passed to the scan row.
     */
    constructor(flow: ClientPrefs, colors: IosColors, onScan: Function0<*>, peer: String,
            context: Context) {
        kind = 2
        source = flow
        this.colors = colors
        stateOrCallback = onScan
        argument = peer
        this.context = context
    }
}

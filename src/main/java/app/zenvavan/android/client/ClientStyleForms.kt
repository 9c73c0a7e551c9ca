package app.zenvavan.android.client

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorOf
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.zenvavan.android.R

/** The file facade of ClientStyle.kt as the compiled bodies name it. */
typealias ClientStyleKt = ClientStyleForms

private fun Color.raw(): Long = value.toLong()

/** ClientStyle's composables in the compiled call form: colours (a Color or its raw long) and sizes as raw values, then the composer and flags. */
object ClientStyleForms {
    fun BatteryIcon_XO_JAsU(level: Int, charging: Boolean, c: Any?, composer: Composer, changed: Int) =
        composer.call { BatteryIcon(level, charging, colorOf(c)) }

    fun GroupCard(modifier: Modifier?, content: Any?, composer: Composer, changed: Int) =
        composer.call { GroupCard(modifier ?: Modifier) { content(currentComposer) } }

    /** [defaults] bit 2 leaves the tint to its default; the other defaults are the values passed. */
    fun GroupRow_FU0evQE(title: String, secondary: String?, tint: Any?, icon: androidx.compose.ui.graphics.vector.ImageVector?,
        chevron: Boolean, onClick: (() -> Unit)?, composer: Composer, changed: Int, defaults: Int) =
        composer.call { GroupRow(title, secondary, if (defaults and 4 != 0) ios().label else colorOf(tint), icon, chevron, onClick) }

    /** [defaults] bit 0 leaves the indent to its default. */
    fun RowDivider_kHDZbjc(indent: Float, composer: Composer, changed: Int, defaults: Int) =
        composer.call { if (defaults and 1 != 0) RowDivider() else RowDivider(indent.dp) }

    /** A size of 0 is the default size. */
    fun ComposeIcon_iPRSM58(color: Any?, size: Float, composer: Composer, changed: Int) =
        composer.call { if (size == 0f) ComposeIcon(colorOf(color)) else ComposeIcon(colorOf(color), size.dp) }

    fun SignalBars_RPmYEkk(level: Int, on: Any?, composer: Composer, changed: Int) =
        composer.call { SignalBars(level, colorOf(on)) }

    fun SimBadge_g5HRv50(slot: Int?, c: Any?, size: Any?, composer: Composer, changed: Int) =
        composer.call { SimBadge(slot, colorOf(c), androidx.compose.ui.graphics.textUnitOf(size)) }

    fun GradientAvatar_rAjV9yQ(title: String, size: Float, composer: Composer, changed: Int) =
        composer.call { GradientAvatar(title, size.dp) }

    fun SectionHeader(text: String, composer: Composer, changed: Int) = composer.call { SectionHeader(text) }

    fun SectionFooter(text: String, composer: Composer, changed: Int) = composer.call { SectionFooter(text) }

    fun ToggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit, composer: Composer, changed: Int) =
        composer.call { ToggleRow(title, checked, onChange) }

    fun BlockMenuItem(changed: Int, composer: Composer, number: String, onDismiss: () -> Unit) =
        composer.call { BlockMenuItem(number, onDismiss) }

    fun BarButton(onClick: () -> Unit, content: Any?, composer: Composer, changed: Int) =
        composer.call { BarButton(onClick) { content(this, currentComposer) } }

    fun StatusPill(gatewayId: Int, changed: Int, composer: Composer, modifier: Modifier?) =
        app.zenvavan.android.client.StatusPill(gatewayId, changed, composer, modifier)
}

/** StatusPill in the compiled call form; a null [modifier] is the default. */
fun StatusPill(gatewayId: Int, changed: Int, composer: Composer, modifier: Modifier?) =
    composer.call { StatusPill(gatewayId, modifier ?: Modifier) }

/** Segmented in the compiled call form. */
@Suppress("UNCHECKED_CAST")
fun Segmented(items: List<*>, selected: Int, onSelect: Function1<*, *>, modifier: Modifier, composer: Composer, changed: Int) =
    composer.call { Segmented(items as List<String>, selected, onSelect as (Int) -> Unit, modifier) }

/** Refreshable in the compiled call form: [content] runs in the box. */
fun Refreshable(modifier: Modifier, onRefresh: Function0<*>, content: Any?, composer: Composer, changed: Int, defaults: Int) =
    composer.call { Refreshable(modifier, { onRefresh() }) { content(this, currentComposer) } }

/** SubBar in the compiled call form: [leading] and the [trailing] row as the compiled bodies pass them. */
fun SubBar(leading: Any?, onBack: Function0<*>, trailing: Any?, composer: Composer, changed: Int, defaults: Int) =
    composer.call { SubBar({ leading(currentComposer) }, { onBack() }) { trailing(this, currentComposer) } }

/** BarButton in the compiled call form. */
fun BarButton(onClick: () -> Unit, content: Any?, composer: Composer, changed: Int) = ClientStyleForms.BarButton(onClick, content, composer, changed)

/** EmptyState in the compiled call form; a null [padding] is the default. */
fun EmptyState(icon: ImageVector, title: String, detail: String, padding: PaddingValues?, composer: Composer, changed: Int) =
    composer.call { if (padding == null) EmptyState(icon, title, detail) else EmptyState(icon, title, detail, padding) }

/** Runs a content lambda as the compiled bodies pass it: a ComposableLambda, or a plain function of the composer. */
@Suppress("UNCHECKED_CAST")
private operator fun Any?.invoke(composer: Composer) {
    if (this is ComposableLambda) invoke(composer, 1) else (this as (Composer, Int) -> Unit)(composer, 1)
}

@Suppress("UNCHECKED_CAST")
private operator fun Any?.invoke(scope: Any, composer: Composer) {
    if (this is ComposableLambda) invoke(scope, composer, 1) else (this as (Any, Composer, Int) -> Unit)(scope, composer, 1)
}

internal fun DrawScope.drawIosBattery(level: Int, charging: Boolean, c: Color) = BatteryCanvas(level, c.raw(), charging)(this)

internal fun DrawScope.drawIosSignal(level: Int, on: Color) = BarsCanvas(level, on.raw())(this)

/** The new-message glyph: a rounded square open at the top right, with a pen across that corner. */
internal fun DrawScope.drawComposeIcon(color: Color) {
    val w = size.width
    val stroke = w * 0.08f
    drawRoundRect(color, Offset(stroke, w * 0.2f), Size(w * 0.7f, w * 0.7f), CornerRadius(w * 0.15f), style = Stroke(stroke))
    drawLine(color, Offset(w * 0.4f, w * 0.6f), Offset(w * 0.92f, w * 0.08f), stroke * 1.4f, StrokeCap.Round)
}

@Composable
internal fun BlockText(blocked: Boolean) = Text(stringResource(if (blocked) R.string.client_unblock else R.string.client_block))

@Composable
internal fun BlockIcon(blocked: Boolean) = Icon(if (blocked) Icons.Filled.CheckCircle else Icons.Filled.Block, null)

/** Picks the SIM for dialling [number] (from a recent call's Dial item); null shows nothing. */
@Composable
internal fun SimChooserDialog(number: String?, onDismiss: () -> Unit) {
    if (number == null) return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(number) },
        text = {
            androidx.compose.foundation.layout.Column {
                Client.sims.forEach { sim ->
                    SimItem(stringResource(R.string.ios_sim_label, sim.slot + 1, sim.name.ifEmpty { sim.carrier })) {
                        onDismiss()
                        Client.dial(ctx, number, sim.slot)
                    }
                }
            }
        },
    )
}

@Composable
internal fun SimItem(label: String, onClick: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = onClick)

/** SimItem in the compiled call form, as the menu-item restart lambda calls it. */
fun PhoneKey.SimChooserDialog(changed: Int, composer: Composer, label: String, onClick: () -> Unit) =
    composer.call { SimItem(label, onClick) }

/**
 * EditField in the compiled call form: the keyboard as its raw type; [defaults] bits 2 to 6 leave the placeholder,
 * keyboard, modifier, enabled and read-only to their defaults.
 */
fun PhoneKey.EditField_xFWE6i0(value: String, onChange: (String) -> Unit, placeholder: String?, keyboard: Int, modifier: Modifier?,
    enabled: Boolean, readOnly: Boolean, composer: Composer, changed: Int, defaults: Int) = composer.call {
    fun given(bit: Int) = defaults and (1 shl bit) == 0
    val hint = if (given(2)) placeholder else null
    val type = if (given(3)) listOf(KeyboardType.Unspecified, KeyboardType.Text, KeyboardType.Ascii, KeyboardType.Number,
        KeyboardType.Phone, KeyboardType.Uri, KeyboardType.Email, KeyboardType.Password, KeyboardType.NumberPassword,
        KeyboardType.Decimal)[keyboard] else KeyboardType.Text
    val on = !given(5) || enabled
    val locked = given(6) && readOnly
    if (given(4)) EditField(value, onChange, hint, type, modifier ?: Modifier, on, locked)
    else EditField(value, onChange, hint, type, enabled = on, readOnly = locked)
}

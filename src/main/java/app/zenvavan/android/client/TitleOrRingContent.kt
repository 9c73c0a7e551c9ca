/*
 * Holds one of two composable bodies, chosen by which constructor ran. The (colors, text) order
 * sets kind 0 and the (text, colors) order sets kind 1, so swapping the arguments changes what is
 * drawn. Kind 0 shows text as a heading. Kind 1 shows a GroupRow whose label, icon and tint are
 * chosen from ClientSync.findingPhone and Client.connected each time it composes, with a click
 * handler remembered once.
 */
package app.zenvavan.android.client

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.material.icons.filled.AddKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.R
import app.zenvavan.android.data.`License$$ExternalSyntheticLambda0`

/**
 * Kind 0 draws a bold title text; kind 1 draws the ring/stop-ringing row for the phone,
 * building the volume-off icon once and caching it.
 */
class TitleOrRingContent : (ComposerImpl, Int) -> Unit {
    /**
     * 0 selects the title and 1 the ring row. Any non-zero value takes the ring branch.
     */
    @JvmField val kind: Int
    @JvmField val colors: IosColors
    @JvmField val text: String

    /**
     * This sets the same fields as the other constructor. Only the parameter order differs, and
     * that order selects kind 0.
     */
    constructor(colors: IosColors, text: String) {
        this.kind = 0
        this.colors = colors
        this.text = text
    }

    constructor(text: String, colors: IosColors) {
        this.kind = 1
        this.text = text
        this.colors = colors
    }

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> {
                // When shouldExecute reports nothing to redo, skipToGroupEnd keeps the previous
                // title.
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000003) != 0x00000002)) {
                    val label = colors.label
                    // The title is drawn in colors.label at 18 sp SemiBold.
                    val sp = DpKt.getSp(18)
                    val weight = FontWeight.SemiBold
                    val style = TextStyle(0L, 0L, null, 0L, 0, 3, 0L, 16711679)
                    TextKt.Text__4IGK_g(
                        text, null, label, sp, weight, null, 0L, null, null, 0L, 2, false, 1, 0, style,
                        composer, 199680, 3120, 55250
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(0x00000001 and changed, (changed and 0x00000003) != 0x00000002)) {
                    // findingPhone picks the stop-ringing or ring-phone string, and text is passed
                    // as its single format argument.
                    val button = DpKt.stringResource(
                        if (ClientSync.findingPhone) R.string.ios_stop_ringing else R.string.ios_ring_phone,
                        arrayOf<Any>(text), composer
                    )
                    // The tint is brand only while connected, and tertiary otherwise.
                    val tint = if (Client.connected) colors.brand else colors.tertiary
                    val icon: ImageVector
                    // While findingPhone is set the row shows volume-off, and otherwise
                    // getVolumeUp.
                    if (ClientSync.findingPhone) {
                        var volumeOff = AddKt._volumeOff
                        // A null cached vector means it has not been built yet. Once stored, later
                        // compositions reuse the same ImageVector.
                        if (volumeOff == null) {
                            // Uses a 24 by 24 default size and viewport, with autoMirror true so
                            // the icon is mirrored in right-to-left layouts.
                            val builder = ImageVector.Builder(
                                "AutoMirrored.Filled.VolumeOff",
                                24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, true, 96
                            )
                            // A single black fill is used for the whole path.
                            val color = SolidColor(Color.Black)
                            // The path has four closed subpaths, each ending in close(), with
                            // coordinates in the 24-unit viewport.
                            val path = `BackEventCompat$$ExternalSyntheticOutline0`.m(16.5f, 12.0f)
                            path.curveToRelative(0.0f, -1.77f, -1.02f, -3.29f, -2.5f, -4.03f)
                            path.verticalLineToRelative(2.21f)
                            path.lineToRelative(2.45f, 2.45f)
                            path.curveToRelative(0.03f, -0.2f, 0.05f, -0.41f, 0.05f, -0.63f)
                            path.close()
                            path.moveTo(19.0f, 12.0f)
                            path.curveToRelative(0.0f, 0.94f, -0.2f, 1.82f, -0.54f, 2.64f)
                            path.lineToRelative(1.51f, 1.51f)
                            path.curveTo(20.63f, 14.91f, 21.0f, 13.5f, 21.0f, 12.0f)
                            path.curveToRelative(0.0f, -4.28f, -2.99f, -7.86f, -7.0f, -8.77f)
                            path.verticalLineToRelative(2.06f)
                            path.curveToRelative(2.89f, 0.86f, 5.0f, 3.54f, 5.0f, 6.71f)
                            path.close()
                            path.moveTo(4.27f, 3.0f)
                            path.lineTo(3.0f, 4.27f)
                            path.lineTo(7.73f, 9.0f)
                            path.lineTo(3.0f, 9.0f)
                            path.verticalLineToRelative(6.0f)
                            path.horizontalLineToRelative(4.0f)
                            path.lineToRelative(5.0f, 5.0f)
                            path.verticalLineToRelative(-6.73f)
                            path.lineToRelative(4.25f, 4.25f)
                            path.curveToRelative(-0.67f, 0.52f, -1.42f, 0.93f, -2.25f, 1.18f)
                            path.verticalLineToRelative(2.06f)
                            path.curveToRelative(1.38f, -0.31f, 2.63f, -0.95f, 3.69f, -1.81f)
                            path.lineTo(19.73f, 21.0f)
                            path.lineTo(21.0f, 19.73f)
                            path.lineToRelative(-9.0f, -9.0f)
                            path.lineTo(4.27f, 3.0f)
                            path.close()
                            path.moveTo(12.0f, 4.0f)
                            path.lineTo(9.91f, 6.09f)
                            path.lineTo(12.0f, 8.18f)
                            path.lineTo(12.0f, 4.0f)
                            path.close()
                            // Only the collected path nodes are added, filled with color.
                            builder.addPath(path.nodes, fill = color)
                            volumeOff = builder.build()
                            // The vector is stored only after build returns, so a partly built
                            // vector is never cached.
                            AddKt._volumeOff = volumeOff
                        }
                        icon = volumeOff
                    } else {
                        icon = AddKt.getVolumeUp()
                    }
                    // This handler is remembered without keys. It is created on the first
                    // composition and kept for the life of this group, since its only input is the
                    // constant 20.
                    var onClick = composer.rememberedValue()
                    if (onClick === Composer.Companion.Empty) {
                        onClick = `License$$ExternalSyntheticLambda0`(20)
                        composer.updateRememberedValue(onClick)
                    }
                    ClientStyleKt.GroupRow_FU0evQE(
                        button, null, tint, icon, false, onClick as () -> Unit, composer, 196608, 18
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

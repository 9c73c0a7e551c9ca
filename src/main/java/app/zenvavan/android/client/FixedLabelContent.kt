/*
 * Supplies small pieces of Compose content for rows, buttons and lazy list or grid items, and
 * classId picks which piece to draw. Each branch casts the untyped arguments to its expected
 * scope, to the composer and to the changed flags. It then either composes its content in the
 * shared colors or skips the group. The pieces are a cached sort icon, several one-line labels in
 * brand or red, a centred progress spinner built as a raw layout node, a large settings title and
 * a centred about line.
 */
package app.zenvavan.android.client

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.material3.IconKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt

import app.zenvavan.android.R

import java.util.ArrayList

/**
 * Only colors is used for drawing, and classId is read once per invoke to choose a branch.
 */
class FixedLabelContent(
    @JvmField val colors: IosColors,
    @JvmField val classId: Int
) : Function3<Any?, Any?, Any?, Unit> {

    /**
     * Values 0 to 12 each select a branch. Every other value, negative ones included, falls
     * through to the forget-confirm label at the end.
     */
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Unit {
        when (classId) {
            0 -> {
                // The scope is cast but not otherwise used. A caller that passes a different scope
                // type gets a ClassCastException.
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Every branch uses this same gate. It composes only when shouldExecute allows it,
                // and otherwise calls skipToGroupEnd so the earlier output stays in place.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Build the swap-vert icon once and cache it
                    var vector = RectKt._swapVert
                    // The vector lives in a static field, so only the first composition builds it
                    // and later calls, from any instance, reuse it.
                    if (vector == null) {
                        // The icon is 24 by 24 dp over a 24 by 24 viewport.
                        val builder = ImageVector.Builder("Filled.SwapVert", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0,
                                false, 96)
                        val color = SolidColor(Color.Black)
                        val path = PathBuilder()
                        // The first subpath is a downward arrow. Its shaft runs from (16,10) to
                        // (14,17.01), and its head spans x 11 to 19 with the tip at (15,21).
                        path.moveTo(16.0f, 17.01f)
                        path.verticalLineTo(10.0f)
                        path.horizontalLineToRelative(-2.0f)
                        path.verticalLineToRelative(7.01f)
                        path.horizontalLineToRelative(-3.0f)
                        path.lineTo(15.0f, 21.0f)
                        path.lineToRelative(4.0f, -3.99f)
                        path.horizontalLineToRelative(-3.0f)
                        path.close()
                        // The second subpath is an upward arrow. Its tip is at (9,3), its head
                        // spans x 5 to 13 at y 6.99, and its shaft at x 8 to 10 runs down to y 14.
                        path.moveTo(9.0f, 3.0f)
                        path.lineTo(5.0f, 6.99f)
                        path.horizontalLineToRelative(3.0f)
                        path.verticalLineTo(14.0f)
                        path.horizontalLineToRelative(2.0f)
                        path.verticalLineTo(6.99f)
                        path.horizontalLineToRelative(3.0f)
                        path.lineTo(9.0f, 3.0f)
                        path.close()
                        // The black fill is only the path's own colour. Icon tints the whole
                        // vector with colors.brand when it draws.
                        builder.addPath(path.nodes, fill = color)
                        vector = builder.build()
                        // The cache is written only after build succeeds, so a half-built vector
                        // is never stored.
                        RectKt._swapVert = vector
                    }
                    // The localized sort string is the icon's content description for
                    // accessibility. The trailing integers are the composer's changed and default
                    // flags.
                    IconKt.Icon_ww6aTOc(vector, DpKt.stringResource(R.string.client_files_sort, composer), null,
                            colors.brand, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the save label in brand colour at 17 sp, semi-bold.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_contact_save, composer), null,
                            colors.brand, DpKt.getSp(17), FontWeight.SemiBold, null, 0L, null, null, 0L, 0, false, 0,
                            0, null, composer, 199680, 0, 131026)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the delete label in red at the default text size.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_delete, composer), null, colors.red, 0L,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This branch draws the same red delete label as branch 2.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_delete, composer), null, colors.red, 0L,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This draws the compose icon in brand colour, passing 0 as its second
                    // argument.
                    ClientStyleKt.ComposeIcon_iPRSM58(colors.brand, 0.0f, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This branch also draws the red delete label of branch 2.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_delete, composer), null, colors.red, 0L,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                // This branch serves a lazy grid item. Branch 7 builds the same spinner for a lazy
                // list item.
                val scope = scopeArg as LazyGridItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Centered progress indicator inside a full-width padded box
                    val modifier: Modifier = OffsetKt.padding_3ABfNKs(SizeKt.FillWholeMaxWidth, 24f)
                    // The box centres its child and, with the false argument, does not pass its
                    // minimum constraints down to it.
                    val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized: Modifier = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // startReusableNode opens a node group that the composer.end(true) call below
                    // must close. Dropping either call unbalances the composition.
                    composer.startReusableNode()
                    // On first composition a new layout node is created. On recomposition useNode
                    // reuses the existing one, so the spinner is not rebuilt.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only when the node is new or the remembered hash
                    // differs, which avoids rewriting an unchanged value.
                    if (composer.inserting || composer.rememberedValue() != hashCode) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, composer, hashCode,
                                setCompositeKeyHash)
                    }
                    // The padded, full-width modifier is applied last, after the node's policy and
                    // locals are set.
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // The spinner is the box's only child and uses the brand colour. Because it is
                    // emitted before end(true), it is nested inside the node.
                    ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(null, colors.brand, 0.0f, 0L, 0, composer,
                            0, 29)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                // This is the list-item twin of branch 6. Only the scope cast differs.
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Centered progress indicator inside a full-width padded box
                    val modifier: Modifier = OffsetKt.padding_3ABfNKs(SizeKt.FillWholeMaxWidth, 24f)
                    val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized: Modifier = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != hashCode) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, composer, hashCode,
                                setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(null, colors.brand, 0.0f, 0L, 0, composer,
                            0, 29)
                    // This closes the node opened by startReusableNode above.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is again the red delete label of branch 2.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_delete, composer), null, colors.red, 0L,
                            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            9 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the large settings screen title, 34 sp and bold in the label colour.
                    // It has 20 dp start, 36 dp top and 12 dp bottom padding, and end padding is
                    // left at 0.
                    val title = DpKt.stringResource(R.string.screen_settings, composer)
                    val label = colors.label
                    val sp = DpKt.getSp(34)
                    val weight = FontWeight.Bold
                    TextKt.Text__4IGK_g(title,
                            OffsetKt.`padding_qDBjuR0$default`(Modifier.Companion, 20f, 36f, 0.0f, 12f, 4),
                            label, sp, weight, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 199728, 0,
                            131024)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            10 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The about line is a formatted resource with three arguments: the app name, a
                    // fixed version string and the tagline. All of them are resolved in the
                    // current composition, so a locale change updates them.
                    val aboutLine = DpKt.stringResource(R.string.about_line,
                            arrayOf<Any>(DpKt.stringResource(R.string.app_name, composer), "1.0.16",
                                    DpKt.stringResource(R.string.tagline, composer)), composer)
                    val secondary = colors.secondary
                    val sp = DpKt.getSp(13)
                    // The text fills the width with 24 dp top padding and uses the secondary
                    // colour at 13 sp, with the alignment given by TextAlign(3).
                    TextKt.Text__4IGK_g(aboutLine,
                            OffsetKt.`padding_qDBjuR0$default`(SizeKt.FillWholeMaxWidth, 0.0f, 24f, 0.0f, 0.0f, 13),
                            secondary, sp, null, null, 0L, null, TextAlign(3), 0L, 0, false, 0, 0, null, composer,
                            3120, 0, 130544)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the share label in brand colour at 17 sp.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.ios_share, composer), null, colors.brand,
                            DpKt.getSp(17), null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 3072, 0,
                            131058)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            12 -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the clear label in red at 17 sp.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.ios_clear, composer), null, colors.red,
                            DpKt.getSp(17), null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 3072, 0,
                            131058)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val scope = scopeArg as RowScopeInstance
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // This is the confirm label of the forget dialog in red at the default size.
                    // It draws for classId 13 and for any other value not handled above.
                    TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_forget_dialog_confirm, composer), null,
                            colors.red, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0,
                            131066)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

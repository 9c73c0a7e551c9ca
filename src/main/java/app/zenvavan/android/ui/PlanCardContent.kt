/*
 * Draws one subscription plan inside a card's column scope. An outer row padded 20 dp holds a
 * weighted column of plan details and then, after a 12 dp spacer, a button that calls onSelect.
 * The column shows an optional highlight badge when special is set, then a title row with the name
 * and a discount badge, a line joining the day count and the price, a crossed-out list price and
 * an optional description. The discount decision is computed once from plan, so the badge and the
 * old price always appear together or not at all. Each layout node opened with startReusableNode
 * is closed with end(true) in reverse order, and each conditional branch opens a replace group
 * that end(false) closes.
 */
package app.zenvavan.android.ui

import android.content.res.Resources
import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.throwIllegalArgumentException
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.R
import app.zenvavan.android.data.Plan
import java.text.NumberFormat

/** Content of a plan's card: name, badges, days and price on the left, the buy button on the right. */
internal class PlanCardContent(
    @JvmField val onSelect: () -> Unit,
    @JvmField val enabled: Boolean,
    @JvmField val special: Boolean,
    @JvmField val plan: Plan,
    @JvmField val busy: Boolean,
) : (ColumnScopeInstance, ComposerImpl, Int) -> Unit {

    /**
     * trial is read up front because it decides both whether a discount can show and whether the
     * price line says free.
     */
    override fun invoke(scope: ColumnScopeInstance, composer: ComposerImpl, changed: Int) {
        val trial = plan.trial
        // The body runs only when the composer says this content must be drawn; otherwise the
        // whole group is skipped and the earlier output is kept.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // Outer row
            val rowModifier = OffsetKt.padding_3ABfNKs(SizeKt.FillWholeMaxWidth, 20f)
            // Children are centred vertically, so the tall details column and the shorter button
            // line up on their middles.
            val centerVertically = Alignment.CenterVertically
            val start = Arrangement.Start
            val rowPolicy = RowKt.rowMeasurePolicy(start, centerVertically, composer, 48)
            val rowKeyHash = composer.compositeKeyHashCode.hashCode()
            val rowLocals = composer.currentCompositionLocalScope()
            val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
            val constructor = ComposeUiNode.Constructor
            // Opens the row node, creating a layout node on first composition and reusing it
            // afterwards; the measure policy, locals, key hash and modifier setters must follow
            // before any child is emitted.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, rowLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered one,
            // so an unchanged node is not updated on every recomposition.
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(composer, rowMaterialized, setModifier)

            // Weighted column holding the plan details
            if (!(1.0f > 0.0)) {
                throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1 with fill true makes the column take all width left after the spacer and
            // button, so a long name wraps instead of pushing the button off the card.
            val weight = LayoutWeightElement(1.0f, true)
            val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            val columnKeyHash = composer.compositeKeyHashCode.hashCode()
            val columnLocals = composer.currentCompositionLocalScope()
            val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, weight)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, columnMaterialized, setModifier)

            // The empty Modifier is the base for every child below.
            val modifier = Modifier
            if (special) {
                // Each branch opens a replace group with its own key, so the composer can tell the
                // badge from its absence when special flips; the end(false) after the branch
                // closes whichever group was opened.
                composer.startReplaceGroup(2035960285)
                val label = DpKt.stringResource(R.string.plan_special, composer)
                val labelSmall = (composer.consume(TypographyKt.LocalTypography) as Typography).labelSmall
                val colorScheme = ColorSchemeKt.LocalColorScheme
                val onPrimary = (composer.consume(colorScheme) as ColorScheme).onPrimary
                val badgeDp = 6f
                // Modifier order matters here: the 6 dp bottom padding comes before the
                // background, so it stays outside the coloured shape, while the 8 dp horizontal
                // and 2 dp vertical padding comes after, so it lies inside the pill around the
                // text.
                TextKt.Text__4IGK_g(
                    label,
                    OffsetKt.padding_VpY3zN4(
                        ImageKt.background_bw27NRU(
                            OffsetKt.`padding_qDBjuR0$default`(modifier, 0.0f, 0.0f, 0.0f, badgeDp, 7),
                            (composer.consume(colorScheme) as ColorScheme).primary,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(badgeDp)
                        ),
                        8f,
                        2f
                    ),
                    onPrimary, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, labelSmall, composer, 0, 0, 65528
                )
            } else {
                composer.startReplaceGroup(2020260769)
            }
            composer.end(false)

            val price = plan.price
            val listPrice = plan.listPrice
            val discountPercent = plan.discountPercent
            // For example, price 300, listPrice 400 and discountPercent 25 show both the badge and
            // a crossed-out 400. With listPrice 300 both stay hidden even though the percent is
            // positive, and a trial plan never shows them.
            val showDiscount = !trial && discountPercent > 0 && listPrice > price

            // Title row: plan name and discount badge
            val titlePolicy = RowKt.rowMeasurePolicy(start, centerVertically, composer, 48)
            val titleKeyHash = composer.compositeKeyHashCode.hashCode()
            val titleLocals = composer.currentCompositionLocalScope()
            val titleMaterialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            // The title row node is set up the same way as the outer row; it is closed by
            // end(true) after the badge group.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, titlePolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, titleLocals, setLocals)
            if (composer.inserting || composer.rememberedValue() != titleKeyHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(titleKeyHash, composer, titleKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, titleMaterialized, setModifier)
            // The plan name is drawn in titleMedium with the theme's default colour.
            TextKt.Text__4IGK_g(
                plan.name, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                CardKt.getTypography(composer).titleMedium, composer, 0, 0, 65534
            )
            if (showDiscount) {
                composer.startReplaceGroup(-67898760)
                // An 8 dp gap separates the badge from the name.
                OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(8f))
                // The percent is passed as the format argument of plan_discount.
                val discount = DpKt.stringResource(R.string.plan_discount, arrayOf<Any>(discountPercent), composer)
                val labelSmall = CardKt.getTypography(composer).labelSmall
                val onTertiaryContainer = CardKt.getColorScheme(composer).onTertiaryContainer
                val tertiaryContainer = CardKt.getColorScheme(composer).tertiaryContainer
                val badgeDp = 6f
                // Unlike the highlight badge, this badge has no outer padding; its 6 dp horizontal
                // and 2 dp vertical padding lies inside the rounded tertiaryContainer background.
                TextKt.Text__4IGK_g(
                    discount,
                    OffsetKt.padding_VpY3zN4(
                        ImageKt.background_bw27NRU(
                            modifier,
                            tertiaryContainer,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(badgeDp)
                        ),
                        badgeDp,
                        2f
                    ),
                    onTertiaryContainer, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, labelSmall, composer,
                    0, 0, 65528
                )
            } else {
                composer.startReplaceGroup(-84295931)
            }
            // Closes the discount replace group first, then the title row node.
            composer.end(false)
            composer.end(true)

            val days = plan.days
            // getQuantityString picks the plural form by days and also passes days as the format
            // argument, so the count appears in the text.
            val daysText = (composer.consume(AndroidCompositionLocals_androidKt.LocalResources) as Resources)
                .getQuantityString(R.plurals.plan_days, days, days)
            // Trial plans show plan_free instead of a price; the two branches use different group
            // keys, so switching trial does not reuse the other branch's slots.
            val priceText = if (trial) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(composer, -1181205405, R.string.plan_free, composer, false)
            } else {
                composer.startReplaceGroup(-1181204077)
                // NumberFormat.getInstance uses the default locale, so 1500 becomes 1,500 in an
                // English locale before it is placed into plan_price.
                val formatted = DpKt.stringResource(
                    R.string.plan_price,
                    arrayOf<Any>(NumberFormat.getInstance().format(price)),
                    composer
                )
                composer.end(false)
                formatted
            }
            // The days and the price share one bodyMedium line, joined by a middle dot and muted
            // with onSurfaceVariant.
            val summary = daysText + " \u00b7 " + priceText
            val bodyMedium = CardKt.getTypography(composer).bodyMedium
            TextKt.Text__4IGK_g(
                summary, null, CardKt.getColorScheme(composer).onSurfaceVariant, 0L, null, null, 0L, null, null,
                0L, 0, false, 0, 0, bodyMedium, composer, 0, 0, 65530
            )
            if (showDiscount) {
                // Crossed-out list price
                composer.startReplaceGroup(2037728153)
                val oldPrice = DpKt.stringResource(
                    R.string.plan_price,
                    arrayOf<Any>(NumberFormat.getInstance().format(listPrice)),
                    composer
                )
                val bodySmall = CardKt.getTypography(composer).bodySmall
                // The list price uses the same plan_price format as the current price but is drawn
                // smaller and struck through under the summary.
                TextKt.Text__4IGK_g(
                    oldPrice, null, CardKt.getColorScheme(composer).onSurfaceVariant, 0L, null, null, 0L,
                    TextDecoration.LineThrough, null, 0L, 0, false, 0, 0, bodySmall, composer, 100663296, 0, 65274
                )
            } else {
                composer.startReplaceGroup(2020260769)
            }
            composer.end(false)
            val description = plan.description
            // A null description renders nothing but still opens a group, which keeps the group
            // structure balanced.
            if (description == null) {
                composer.startReplaceGroup(2038099408)
            } else {
                composer.startReplaceGroup(2038099409)
                val bodySmall = CardKt.getTypography(composer).bodySmall
                TextKt.Text__4IGK_g(
                    description, null, CardKt.getColorScheme(composer).onSurfaceVariant, 0L, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, bodySmall, composer, 0, 0, 65530
                )
            }
            composer.end(false)
            // Closes the details column node; the spacer and button that follow are children of
            // the outer row.
            composer.end(true)

            // A 12 dp gap keeps the details apart from the button.
            OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(12f))
            // The button content is remembered under a fixed key and built from busy and
            // plan.
            val buttonLabel = Expect_jvmKt.rememberComposableLambda(
                1428125607,
                PlanButtonLabel(busy, plan),
                composer
            )
            // The button calls onSelect on click and is disabled when enabled is false.
            CardKt.Button(onSelect, null, enabled, null, null, null, null, null, buttonLabel, composer, 805306368, 506)
            // Closes the outer row node that was opened first.
            composer.end(true)
        } else {
            // Nothing changed, so no plan field is read and no node is emitted.
            composer.skipToGroupEnd()
        }
    }
}

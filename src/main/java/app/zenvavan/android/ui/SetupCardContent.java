/*
 * Renders the setup checklist with Compose, picking one of two bodies from classId at each call.
 * The list-item body passes steps to GuideKt.SetupCard. The card body fills a column with a
 * heading and one row per SetupStep. Each row has the step's title and detail in a weighted
 * column, then a spinner while busy or a tonal button that calls onAction. Every layout node is
 * opened with startReusableNode, then gets its measure policy, composition locals, key hash and
 * modifier in that order. It is closed with end(true), so starts and ends must stay paired and
 * nested.
 */
package app.zenvavan.android.ui;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnMeasurePolicy;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.LayoutWeightElement;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowMeasurePolicy;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.internal.InlineClassHelperKt;
import androidx.compose.foundation.lazy.LazyItemScopeImpl;
import androidx.compose.material3.CardKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.ProgressIndicatorKt;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.PersistentCompositionLocalMap;
import androidx.compose.runtime.internal.Expect_jvmKt;
import androidx.compose.ui.AbsoluteAlignment;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.ComposeUiNode$Companion$SetModifier$1;
import androidx.compose.ui.node.LayoutNode$Companion$Constructor$1;
import androidx.compose.ui.unit.DpKt;

import app.zenvavan.android.R;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

public final class SetupCardContent implements Function3 {
    /**
     * Set once in the constructor; invoke branches on it every time it is called.
     */
    public final int classId;
    /**
     * Steps are drawn in list order, and an element's index decides whether a divider goes above
     * it.
     */
    public final List steps;

    public SetupCardContent(int i, List list) {
        this.classId = i;
        this.steps = list;
    }

    // classId 0: the setup card as a list item; otherwise: the content of the setup card.
    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        if (this.classId != 0) {
            ColumnScopeInstance SectionCard = (ColumnScopeInstance) obj;
            ComposerImpl composerImpl = (ComposerImpl) obj2;
            int intValue = (Integer) obj3;
            Intrinsics.checkNotNullParameter(SectionCard, "$this$Card");
            // Bit 0 and the masked pair decide whether the body runs. With intValue 16, (16 & 17)
            // == 16 marks the arguments unchanged, so shouldExecute may return false and the group
            // is skipped rather than rebuilt.
            if (composerImpl.shouldExecute(intValue & 1, (intValue & 17) != 16)) {
                Modifier$Companion companion = Modifier$Companion.$$INSTANCE;
                ColumnMeasurePolicy columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment$Companion.Start, composerImpl, 0);
                int compoundKeyHash = Long.hashCode(composerImpl.compositeKeyHashCode);
                PersistentCompositionLocalMap currentCompositionLocalScope = composerImpl.currentCompositionLocalScope();
                // Only 8 dp of vertical padding is set around the outer column; horizontal padding
                // keeps its default.
                Modifier materializeModifier = AbsoluteAlignment.materializeModifier(composerImpl, OffsetKt.padding_VpY3zN4$default(companion, 0.0F, 8, 1));
                ComposeUiNode.Companion_2.getClass();
                LayoutNode$Companion$Constructor$1 constructor = ComposeUiNode$Companion.Constructor;
                // A node is created only while inserting, on first composition; later passes reuse
                // the node already there.
                composerImpl.startReusableNode();
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor);
                } else {
                    composerImpl.useNode();
                }
                AnchoredGroupPath.set_impl(composerImpl, columnPolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                AnchoredGroupPath.set_impl(composerImpl, currentCompositionLocalScope, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                ComposeUiNode$Companion$SetModifier$1 function2 = ComposeUiNode$Companion.SetCompositeKeyHash;
                // The key hash is written only for a new node or when the remembered value differs
                // from the current hash, which saves updates on recomposition.
                if (composerImpl.inserting || !Intrinsics.areEqual(composerImpl.rememberedValue(), Integer.valueOf(compoundKeyHash))) {
                    BackEventCompat$$ExternalSyntheticOutline0.m(compoundKeyHash, composerImpl, compoundKeyHash, function2);
                }
                AnchoredGroupPath.set_impl(composerImpl, materializeModifier, ComposeUiNode$Companion.SetModifier);
                // The heading uses the theme's titleMedium style, with 20 dp horizontal and 8 dp
                // vertical padding.
                TextKt.Text__4IGK_g(DpKt.stringResource(R.string.setup_title, composerImpl), OffsetKt.padding_VpY3zN4(companion, 20, 8), 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, ((Typography) composerImpl.consume(TypographyKt.LocalTypography)).titleMedium, composerImpl, 48, 0, 65532);
                // This replace group wraps the whole step loop and is closed just before the outer
                // column ends.
                composerImpl.startReplaceGroup(1392442221);
                Iterator<SetupStep> it = this.steps.iterator();
                int i = 0;
                while (it.hasNext()) {
                    SetupStep next = it.next();
                    int i2 = i + 1;
                    // i goes negative only after wrapping past Int.MAX_VALUE; that case takes the
                    // throwing path and never draws the row.
                    if (i < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    SetupStep setupStep = next;
                    // A divider inset 20 dp on each side goes between consecutive rows, so three
                    // steps give two dividers and one step gives none. Each branch has its own
                    // group key, so a change between them counts as a replacement.
                    if (i > 0) {
                        composerImpl.startReplaceGroup(1818838044);
                        CardKt.HorizontalDivider_9IZ8Weo(OffsetKt.padding_VpY3zN4$default(companion, 20, 0.0F, 2), 0.0F, 0L, composerImpl, 6, 6);
                    } else {
                        composerImpl.startReplaceGroup(538828093);
                    }
                    // Closes whichever replace group the divider decision opened, before the row
                    // node starts.
                    composerImpl.end(false);
                    // Each row fills the card width with 20 dp horizontal and 12 dp vertical
                    // padding, and centers its children vertically.
                    Modifier rowModifier = OffsetKt.padding_VpY3zN4(SizeKt.FillWholeMaxWidth, 20, 12);
                    RowMeasurePolicy rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment$Companion.CenterVertically, composerImpl, 48);
                    int compoundKeyHash2 = Long.hashCode(composerImpl.compositeKeyHashCode);
                    PersistentCompositionLocalMap currentCompositionLocalScope2 = composerImpl.currentCompositionLocalScope();
                    Modifier materializeModifier2 = AbsoluteAlignment.materializeModifier(composerImpl, rowModifier);
                    ComposeUiNode.Companion_2.getClass();
                    LayoutNode$Companion$Constructor$1 constructor2 = ComposeUiNode$Companion.Constructor;
                    composerImpl.startReusableNode();
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor2);
                    } else {
                        composerImpl.useNode();
                    }
                    AnchoredGroupPath.set_impl(composerImpl, rowPolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                    AnchoredGroupPath.set_impl(composerImpl, currentCompositionLocalScope2, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    ComposeUiNode$Companion$SetModifier$1 function22 = ComposeUiNode$Companion.SetCompositeKeyHash;
                    if (composerImpl.inserting || !Intrinsics.areEqual(composerImpl.rememberedValue(), Integer.valueOf(compoundKeyHash2))) {
                        BackEventCompat$$ExternalSyntheticOutline0.m(compoundKeyHash2, composerImpl, compoundKeyHash2, function22);
                    }
                    AnchoredGroupPath.set_impl(composerImpl, materializeModifier2, ComposeUiNode$Companion.SetModifier);
                    // The constant weight 1 always passes this check that the weight is positive.
                    if (!(1.0F > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero");
                    }
                    // Weight 1 with fill true gives the text column all the row width left after
                    // the spacer and the trailing control. Long detail text then wraps instead of
                    // pushing the control out of the row.
                    LayoutWeightElement weight = new LayoutWeightElement(1.0F, true);
                    ColumnMeasurePolicy textColumnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment$Companion.Start, composerImpl, 0);
                    int compoundKeyHash3 = Long.hashCode(composerImpl.compositeKeyHashCode);
                    PersistentCompositionLocalMap currentCompositionLocalScope3 = composerImpl.currentCompositionLocalScope();
                    Modifier materializeModifier3 = AbsoluteAlignment.materializeModifier(composerImpl, weight);
                    composerImpl.startReusableNode();
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor2);
                    } else {
                        composerImpl.useNode();
                    }
                    AnchoredGroupPath.set_impl(composerImpl, textColumnPolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                    AnchoredGroupPath.set_impl(composerImpl, currentCompositionLocalScope3, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    if (composerImpl.inserting || !Intrinsics.areEqual(composerImpl.rememberedValue(), Integer.valueOf(compoundKeyHash3))) {
                        BackEventCompat$$ExternalSyntheticOutline0.m(compoundKeyHash3, composerImpl, compoundKeyHash3, function22);
                    }
                    AnchoredGroupPath.set_impl(composerImpl, materializeModifier3, ComposeUiNode$Companion.SetModifier);
                    // Title and detail are looked up from the step's string resource IDs. Detail
                    // uses bodySmall in onSurfaceVariant, so it reads as secondary.
                    TextKt.Text__4IGK_g(DpKt.stringResource(setupStep.title, composerImpl), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, ((Typography) composerImpl.consume(TypographyKt.LocalTypography)).bodyLarge, composerImpl, 0, 0, 65534);
                    TextKt.Text__4IGK_g(DpKt.stringResource(setupStep.detail, composerImpl), null, ((ColorScheme) composerImpl.consume(ColorSchemeKt.LocalColorScheme)).onSurfaceVariant, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, ((Typography) composerImpl.consume(TypographyKt.LocalTypography)).bodySmall, composerImpl, 0, 0, 65530);
                    // Closes the text column node; the row stays open for the spacer and the
                    // control.
                    composerImpl.end(true);
                    OffsetKt.Spacer(composerImpl, SizeKt.width_3ABfNKs(12));
                    // A busy step shows a 26 dp spinner with 12 dp end padding instead of the
                    // button. While busy, onAction cannot be triggered from this row.
                    if (setupStep.busy) {
                        composerImpl.startReplaceGroup(-2090800679);
                        ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(OffsetKt.padding_qDBjuR0$default(companion, 0.0F, 0.0F, 12, 0.0F, 11), 26), 0L, 3, 0L, 0, composerImpl, 390, 26);
                        composerImpl.end(false);
                    } else {
                        composerImpl.startReplaceGroup(-2090660063);
                        // The button calls the step's onAction directly; its label comes from a
                        // remembered lambda that is given the step.
                        CardKt.FilledTonalButton(setupStep.onAction, null, false, null, null, null, null, Expect_jvmKt.rememberComposableLambda(-1836411637, new HomeScreenKt$$ExternalSyntheticLambda19(setupStep, 0), composerImpl), composerImpl, 805306368, 510);
                        composerImpl.end(false);
                    }
                    // Closes this step's row node before the index advances.
                    composerImpl.end(true);
                    i = i2;
                }
                // Ends the loop's replace group, then end(true) closes the outer column. With an
                // empty steps list, the column holds only the heading.
                composerImpl.end(false);
                composerImpl.end(true);
            } else {
                composerImpl.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
        // The receiver is only checked for null; the drawing is handed to GuideKt.SetupCard with
        // this same steps list.
        LazyItemScopeImpl item = (LazyItemScopeImpl) obj;
        ComposerImpl composerImpl2 = (ComposerImpl) obj2;
        int intValue2 = (Integer) obj3;
        Intrinsics.checkNotNullParameter(item, "$this$item");
        if (composerImpl2.shouldExecute(intValue2 & 1, (intValue2 & 17) != 16)) {
            GuideKt.SetupCard(this.steps, composerImpl2, 0);
        } else {
            // Uses the same skip rule as the card body when the arguments are reported unchanged.
            composerImpl2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

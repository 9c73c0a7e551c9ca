package app.zenvavan.android.ui

import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.lazy.`LazyListIntervalContent$item$3`
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.DefaultCursorThickness
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import app.zenvavan.android.MainActivityLambda20
import app.zenvavan.android.client.ClientNavLambda14
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.round

// Several lambda bodies share this class; classId selects which one runs.
class HomeScreenLambda0(private val captured0: Any?, private val captured1: Any?, private val captured2: Any?, private val captured3: Any?, private val captured4: Any?, private val classId: kotlin.Int) : Function1<Any?, Any?> {

  /**
   * Argument order differs from slot order: state, function1, function2, function and function3
   * fill slots 0 to 4. The default branch reads them back under this mapping, so both must change
   * together.
   */
  constructor(state: AppState, function: Function0<*>, function1: Function0<*>, function2: Function0<*>, function3: Function0<*>) :
    this(state, function1, function2, function, function3, 4)

  override fun invoke(p1: Any?): Any? {
    // Any classId other than 0 to 3 runs the default branch, which builds the advanced list.
    when (classId) {
      0 -> {
        val state = captured0 as AppState
        val setup = captured1 as AudioSetup?
        val counts = captured2 as List<*>
        val onBanner = captured3 as Function0<*>
        val onOpenCrashLog = captured4 as Function1<*, *>

        val ls = p1 as LazyListScope
        val update = state.update
        if (update != null) ls.item {
            GuideLambda8(7, update).invoke(this, currentComposer, 0)
        }
        ls.item {
            HomeScreenLambda3(state, onBanner, 0).invoke(this, currentComposer, 0)
        }
        // Shown when something required is missing, or when setup exists but there is no bridge or
        // its engine is off. The callback passed is a no-op.
        if (state.missingRequired.isNotEmpty() || (setup != null && state.bridge.let { it == null || !it.engine })) {
            ls.item { SetupRequiredItem({}) }
        }

        ls.item {
            HomeScreenLambda4(state, 0).invoke(this, currentComposer, 0)
        }
        val bridge = state.bridge
        // Exact string match: any call value other than "idle" adds the card.
        if (bridge != null && bridge.call != "idle") {
          ls.item {
              GuideLambda8(8, bridge).invoke(this, currentComposer, 0)
          }
        }
        if (!counts.isEmpty())
          ls.item {
              HomeScreenLambda6(0, counts).invoke(this, currentComposer, 0)
          }
        // The setup card is hidden whenever required items are missing. The setup-required item
        // above covers that case.
        if (setup != null && state.missingRequired.isEmpty()) ls.item {
            MainActivityLambda20(9, setup,
            onOpenCrashLog).invoke(this, currentComposer, 0)
        }
        if (state.bridge != null)
          ls.item {
              HomeScreenLambda4(state, 2).invoke(this, currentComposer, 0)
          }
        return Unit
      }
      1 -> {
        val process = captured0 as MouseWheelScrollingLogic
        val maybeMouseWheelDelta = captured1 as Ref.ObjectRef<MouseWheelScrollingLogic.MouseWheelScrollDelta>
        val previousOffset = captured2 as Ref.FloatRef
        val scrollingLogic = captured3 as ScrollingLogic
        val combinedEventTrackedByBeyondBoundsModifier = captured4 as Ref.BooleanRef

        val mouseWheelEvent = p1 as Float

        // A null sum means nothing is accumulated or tracked, and false is returned.
        return MouseWheelScrollingLogic.sumOrNull(process.channel)?.let { currentDelta ->
          process.trackVelocity(currentDelta)
          // Deltas add up in the shared ref, so successive calls accumulate.
          val newState = maybeMouseWheelDelta.element.plus(currentDelta)
          maybeMouseWheelDelta.element = newState
          previousOffset.element = with(scrollingLogic) { newState.value.reverseIfNeeded().toFloat() }
          // True when the new offset differs from the passed value by more than a low scrolling
          // delta.
          combinedEventTrackedByBeyondBoundsModifier.element = !androidx.compose.foundation.gestures.isLowScrollingDelta(previousOffset.element - mouseWheelEvent)
          true
        } ?: false
      }
      2 -> {
        val cursorAnimationState = captured0 as CursorAnimationState
        val transformedText = captured1 as OffsetMapping
        val visualText = captured2 as TextFieldValue
        val state = captured3 as LegacyTextFieldState
        val cursorBrush = captured4 as SolidColor
        val density = p1 as LayoutNodeDrawScope

        // Content is drawn first so the cursor line lands on top of the text.
        density.drawContent()
        with(density) {
          val cursorAlpha = cursorAnimationState.cursorAlpha
          // Zero alpha skips the cursor entirely.
          if (cursorAlpha != 0f) {
            // The selection start is mapped into transformed text because the layout holds the
            // transformed string.
            val textOffset = transformedText.originalToTransformed(visualText.selection.start)
            val cursorRect = state.layoutResult?.let {
              // Without a layout result the cursor collapses to a zero-height line at the origin.
              it.value.getCursorRect(textOffset) } ?: Rect.Zero
            // Whole pixels, at least 1: for example, 5.25px floors to 5 and 0.8px becomes 1.
            val cursorWidth = floor(DefaultCursorThickness.toPx()).coerceAtLeast(1f)
            // Keeps the stroke inside the width. If the width is under one stroke, the last clamp
            // wins and left becomes half the stroke.
            val left = (cursorRect.left + cursorWidth / 2)
              .coerceAtMost(size.width - cursorWidth / 2)
              .coerceAtLeast(cursorWidth / 2)
            // Odd stroke widths need an extra half pixel of offset to fill correctly
            val xPos = if (cursorWidth.toInt() % 2 == 1) floor(left) + 0.5f else round(left)
            val start = Offset(xPos, cursorRect.top)
            val end = Offset(xPos, cursorRect.bottom)
            drawLine(
              cursorBrush, start, end, cursorWidth, alpha = cursorAlpha, blendMode = BlendMode.SrcOver
            )
          }
        }
        return Unit
      }
      3 -> {
        val internalAdapter = captured0 as TextFieldValue
        val localState = captured1 as AndroidLegacyPlatformTextInputServiceAdapter
        val imeOptions = captured2 as ImeOptions
        val onEditResultFromInternal = captured3 as ClientNavLambda14
        val onImeActionPerformed = captured4 as Function1<*, *>?

        val internalMethodRequest = p1 as LegacyTextInputMethodRequest
        val adaptingNode = localState.textInputModifierNode

        internalMethodRequest.state = internalAdapter
        internalMethodRequest.imeOptions = imeOptions
        internalMethodRequest.onEditCommand = onEditResultFromInternal
        internalMethodRequest.onImeActionPerformed = onImeActionPerformed as kotlin.Function1<ImeAction, kotlin.Unit>
        // With no adapting node, all three node-derived fields become null.
        internalMethodRequest.legacyTextFieldState = adaptingNode?.legacyTextFieldState
        internalMethodRequest.textFieldSelectionManager = adaptingNode?.textFieldSelectionManager
        internalMethodRequest.viewConfiguration = if (adaptingNode != null) adaptingNode.currentValueOf(LocalViewConfiguration) else null
        return Unit
      }
      else -> {
        val state = captured0 as AppState
        val onManageMcpServers = captured3 as Function0<*>
        val onManageModels = captured1 as Function0<*>
        val onCreateBackup = captured2 as Function0<*>
        val onRestoreBackup = captured4 as Function0<*>

        val ls = p1 as LazyListScope
        ls.item { HomeScreenLambda9(onManageMcpServers, onManageModels, state, 10).invoke(this, currentComposer, 0) }
        ls.item { HomeScreenLambda4(state, 3).invoke(this, currentComposer, 0) }
        ls.item { MainActivityLambda20(10, onCreateBackup, onRestoreBackup).invoke(this, currentComposer, 0) }
        ls.item { SecuritySummaryItem() }
        // Only the first 150 log entries render. A null key makes position the identity.
        val kept = state.log.take(150)
        ls.items(
          count = kept.size,
          key = null,
          contentType = HomeScreenLambda5(0, kept),
          itemContent = { index -> `LazyListIntervalContent$item$3`(2, kept).invoke(this, index, currentComposer, 0) }
        )
        return Unit
      }
    }
  }
}

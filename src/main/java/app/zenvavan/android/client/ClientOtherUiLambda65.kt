/*
 * Ten unrelated Compose callbacks share one Function1 class, and classId picks the body: a
 * permission-result handler, per-frame animation steps (bound clamping, infinite-transition ticks,
 * fling and mouse-wheel scrolling), a prefetch size tally, two disposable effects and two
 * lazy-list builders. Each body casts the four stored slots and p1 to its own types, so a slot's
 * meaning depends on classId, and a mismatch fails with ClassCastException only when invoke runs.
 * The secondary constructors reorder their arguments into the slot order their body reads. Several
 * bodies write results into Ref holders or states they share with the code that created them.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.durationScale
import androidx.compose.animation.core.updateState
import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.`ScrollingLogic$doFlingAnimation$2$reverseScope$1`
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider
import androidx.compose.foundation.lazy.layout.PrefetchScheduler
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$36$lambda$35$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.Latch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import app.zenvavan.android.MainActivityLambda27
import app.zenvavan.android.ui.AdvancedScreenItems
import app.zenvavan.android.ui.HomeListContent
import app.zenvavan.android.ui.HomeScreenLambda9
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared [Function1] implementation; [classId] selects which body [invoke] runs. */
internal class ClientOtherUiLambda65(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val classId: Int) : Function1<Any?, Any?> {
    /**
     * Stores coroutineScope in first, frameTimeMillis in second, isRunning in third and
     * latestDurationScale in fourth, the order body 2 reads them in.
     */
    constructor(frameTimeMillis: MutableState<State<Long>?>, isRunning: InfiniteTransition, latestDurationScale: Ref.FloatRef, coroutineScope: CoroutineScope) : this(coroutineScope, frameTimeMillis, isRunning, latestDurationScale, 2)
    /**
     * Puts settings first and prevPending second, matching the casts in body 8.
     */
    constructor(prevPending: MutableState<Boolean>, settings: String, classPool: SnapshotStateList<Int>, colors: IosColors) : this(settings, prevPending, classPool, colors, 8)
    /**
     * Fills the slots in the order body 5 reads: lastPlacedItemIndex, itemsProvider,
     * prefetchStrategy, then outerScope as the list that receives the summed sizes.
     */
    constructor(outerScope: ArrayList<Int>?, lastPlacedItemIndex: Ref.IntRef, itemsProvider: List<*>, activeSession: Int, prefetchStrategy: LazyGridMeasureResult) : this(lastPlacedItemIndex, itemsProvider, prefetchStrategy, outerScope, 5)
    /**
     * Stores outAllowance, rememberCoroutineScope, bus and busEvents for the else branch, which id
     * 9 reaches.
     */
    constructor(busEvents: List<Int>, rememberCoroutineScope: MutableState<String>, outAllowance: Function2<Int, Int, Unit>, bus: IosColors) : this(outAllowance, rememberCoroutineScope, bus, busEvents, 9)

    override fun invoke(p1: Any?): Any? {
        // Ids 0 to 8 have their own bodies, and any other id falls through to the else branch.
        when (this.classId) {
            0 -> {
                val coroutineScope = this.first as CoroutineScope
                val outAllowance = this.second as MutableState<Boolean>
                val context = this.third as Context
                val configuredUris = this.fourth as List<String>
                // Maps each permission name to whether it was granted. An empty map also passes
                // the check below, because all() is true over no values.
                val permsResult = p1 as Map<String, Boolean>
                // Proceed only when every requested permission was granted.
                if (permsResult.values.all { it }) {
                    // The flag is set before the coroutine starts, so readers of the state see the
                    // allowance at once. The launched block gets the same state object.
                    outAllowance.value = true
                    coroutineScope.launch(block = clientAppLaunchBlock(context, configuredUris, outAllowance, null, 19))
                }
                return Unit
            }
            1 -> {
                val animatable = this.first as Animatable<Any?, AnimationVector>
                val internalState = this.second as AnimationState<Any?, AnimationVector>
                val block = this.third as Function1<Animatable<Any?, AnimationVector>, Unit>?
                val isBoundReached = this.fourth as Ref.BooleanRef
                val animationScope = p1 as AnimationScope<Any?, AnimationVector>
                // Copies the running animation's frame state into the Animatable, so clamping sees
                // this frame's value.
                animationScope.updateState(animatable.internalState)
                val clampedValue = animatable.clampToBounds(animationScope.value)
                // A changed value means the animation crossed a bound; with bounds 0..100 and a
                // frame value of 104, the clamped value is 100.
                if (clampedValue != animationScope.value) {
                    // Both states take the clamped value before the callback runs, so the callback
                    // sees the bound and not the overshoot. The flag then tells the caller the
                    // animation stopped at a bound rather than finishing.
                    animatable.internalState.value = clampedValue
                    internalState.value = clampedValue
                    block?.invoke(animatable)
                    animationScope.cancelAnimation()
                    isBoundReached.element = true
                } else {
                    block?.invoke(animatable)
                }
                return Unit
            }
            2 -> {
                val frameTimeMillis = this.second as MutableState<State<Long>?>
                val isRunning = this.third as InfiniteTransition
                val latestDurationScale = this.fourth as Ref.FloatRef
                val coroutineScope = this.first as CoroutineScope
                val it = p1 as Long
                // Falls back to the frame time itself when the state or its inner value is null.
                // Either way it is a timestamp, not an interval.
                val dt = frameTimeMillis.value?.value ?: it
                // Long.MIN_VALUE marks a transition that has not started. A change in duration
                // scale also restarts timing from this frame and flags every animation to reset
                // its offset.
                if (isRunning.startTimeNanos == Long.MIN_VALUE || latestDurationScale.element != coroutineScope.coroutineContext.durationScale) {
                    isRunning.startTimeNanos = it
                    isRunning._animations.forEach { it.startOnTheNextFrame = true }
                    latestDurationScale.element = coroutineScope.coroutineContext.durationScale
                }
                // A scale of 0 jumps every animation to its target. This branch also keeps the
                // division below from dividing by zero.
                if (latestDurationScale.element == 0f) {
                    isRunning._animations.forEach {
                        it.value = it.animation.mutableTargetValue
                        it.startOnTheNextFrame = true
                    }
                } else {
                    // Elapsed time since start, divided by the scale: 1,000,000 ns elapsed at
                    // scale 2 gives 500,000 ns of play time.
                    val playTimeNanos = ((dt - isRunning.startTimeNanos) / latestDurationScale.element).toLong()
                    var allFinished = true
                    isRunning._animations.forEach {
                        if (!it.isFinished) {
                            isRunning.refreshChildNeeded = false
                            // A (re)started animation measures its play time from this frame.
                            if (it.startOnTheNextFrame) {
                                it.startOnTheNextFrame = false
                                it.playTimeNanosOffset = playTimeNanos
                            }
                            // Play time is measured from the offset recorded when the animation
                            // restarted, not from the transition's start.
                            val playTime = playTimeNanos - it.playTimeNanosOffset
                            it.value = it.animation.getValueFromNanos(playTime)
                            it.isFinished = it.animation.isFinishedFromNanos(playTime)
                        }
                        if (!it.isFinished) {
                            allFinished = false
                        }
                    }
                    // Stays true while any animation is unfinished; with no animations allFinished
                    // stays true, so isRunning becomes false.
                    isRunning.isRunning = !allFinished
                }
                return Unit
            }
            3 -> {
                val valueToMove = this.first as Ref.FloatRef
                val scrollScope = this.second as `ScrollingLogic$doFlingAnimation$2$reverseScope$1`
                val remainingMomentum = this.third as Ref.FloatRef
                val flingBehavior = this.fourth as DefaultFlingBehavior
                val it = p1 as AnimationScope<Float, AnimationVector1D>
                // The animated value is absolute, so the step to scroll is its change since the
                // last frame.
                val delta = it.value - valueToMove.element
                val consumed = scrollScope.scrollBy(delta)
                // Stores the absolute value, not the consumed amount, so the next frame's delta is
                // measured from here.
                valueToMove.element = it.value
                // Keeps the latest velocity so the caller can use whatever momentum is left after
                // the fling ends.
                remainingMomentum.element = it.velocity
                // More than half a pixel left unconsumed stops the fling; a delta of 10 with 9.2
                // consumed leaves 0.8 and cancels.
                if (abs(delta - consumed) > 0.5f) it.cancelAnimation()
                return Unit
            }
            4 -> {
                val lastValue = this.first as Ref.FloatRef
                val scrollLogic = this.second as MouseWheelScrollingLogic
                val scrollScope = this.third as `ScrollingLogic$nestedScrollScope$1`
                val updatedConsumeScrollDelta = this.fourth as HomeListContent
                val it = p1 as AnimationScope<Float, AnimationVector1D>
                val delta = it.value - lastValue.element
                // Deltas too small to count skip dispatch, but the completion check below still
                // runs.
                if (!isLowScrollingDelta(delta)) {
                    val remainingScrollOffset = delta - scrollLogic.dispatchMouseWheelScroll(scrollScope, delta)
                    // lastValue only advances when nearly all of the delta was consumed; otherwise
                    // the animation is cancelled and the completion check is skipped.
                    if (isLowScrollingDelta(remainingScrollOffset)) {
                        lastValue.element += delta
                    } else {
                        it.cancelAnimation()
                        return@invoke Unit
                    }
                }
                // The callback receives the accumulated value; a true result ends the animation.
                if (updatedConsumeScrollDelta.invoke(lastValue.element) as Boolean) {
                    it.cancelAnimation()
                }
                return Unit
            }
            5 -> {
                val lastPlacedItemIndex = this.first as Ref.IntRef
                val itemsProvider = this.second as List<*>
                val prefetchStrategy = this.third as LazyGridMeasureResult
                val activeSession = this.fourth as MutableList<Int>?
                val outerScope = p1 as PrefetchHandleProvider.HandleAndRequestImpl
                // Sum of the main-axis sizes of all precomposed placeables.
                var size = 0
                // A missing precompose handle counts as zero placeables, so the sum stays 0.
                repeat(outerScope.precomposeHandle?.placeablesCount ?: 0) {
                    // Vertical layouts add heights and horizontal ones add widths, summing only
                    // the main-axis extent.
                    val mainAxisSize = if (prefetchStrategy.orientation == Orientation.Vertical) {
                        outerScope.precomposeHandle?.getSize(it)?.height?.toLong() ?: 0L
                    } else {
                        outerScope.precomposeHandle?.getSize(it)?.width?.toLong() ?: 0L
                    }
                    size += mainAxisSize.toInt()
                }
                // A null list drops the sum, but the index still advances.
                activeSession?.add(size)
                // The index grows by one per call and stops once it equals the size of
                // itemsProvider.
                if (lastPlacedItemIndex.element != itemsProvider.size) {
                    lastPlacedItemIndex.element++
                }
                return Unit
            }
            6 -> {
                val disableCachingItems = this.first as LazyLayoutPrefetchState
                val itemContentFactory = this.second as LazyLayoutItemContentFactory
                val RemeasurementProxy = this.third as SubcomposeLayoutState
                val scheduleForNextFrame = this.fourth as PrefetchScheduler
                val it = p1 as DisposableEffectScope
                // Replaces the prefetch provider with one built from the item factory, the
                // subcompose state and the scheduler.
                disableCachingItems.prefetchHandleProvider = Latch(itemContentFactory, RemeasurementProxy, scheduleForNextFrame)
                // The returned object is the effect's dispose handle, built from the same prefetch
                // state.
                return@invoke ClientAppOnDispose(4, disableCachingItems)
            }
            7 -> {
                val state = this.first as LegacyTextFieldState
                val textInputService = this.second as TextInputService
                val value = this.third as TextFieldValue
                val imeOptions = this.fourth as ImeOptions
                val it = p1 as DisposableEffectScope
                // Without focus no session starts, but a dispose handle is still returned below.
                if (state.hasFocus) {
                    val processor = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    // Filled in once the session exists; the edit callback reads it later.
                    val sessionRef = Ref.ObjectRef<TextInputSession>()
                    // The edit callback is built before the session exists, so it reaches the
                    // session through sessionRef.
                    val onEditCommand = ClientNavLambda14(processor, onValueChange, sessionRef, 5)
                    val platformTextInputService = textInputService.platformTextInputService
                    // Starts platform input with the current text and IME options; the session
                    // object is created only after this call.
                    platformTextInputService.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
                    val session = TextInputSession(textInputService, platformTextInputService)
                    // Registers the session as the service's current one, then publishes it to the
                    // callback's ref and to the field state.
                    textInputService._currentInputSession.set(session)
                    sessionRef.element = session
                    state.inputSession = session
                }
                return@invoke `CoreTextFieldKt$CoreTextField$lambda$36$lambda$35$$inlined$onDispose$1`()
            }
            8 -> {
                val prevPending = this.second as MutableState<Boolean>
                val settings = this.first as String
                val classPool = this.third as SnapshotStateList<Int>
                val colors = this.fourth as IosColors
                val it = p1 as LazyListIntervalContent
                val autoAdvanceEnabledState = MainActivityLambda27(prevPending, 1)
                // Adds two fixed, unkeyed items in this order: the one built from prevPending,
                // then the panel built from settings, classPool and colors.
                it.item(key = null, content = ComposableLambdaImpl(717748549, autoAdvanceEnabledState, true))
                val connectionStatsPanelState = HomeScreenLambda9(settings, classPool, colors, 2)
                it.item(key = null, content = ComposableLambdaImpl(-2018324498, connectionStatsPanelState, true))
                return Unit
            }
            else -> {
                val busEvents = this.fourth as List<Int>
                val rememberCoroutineScope = this.second as MutableState<String>
                val outAllowance = this.first as Function2<Int, Int, Unit>
                val bus = this.third as IosColors
                val it = p1 as LazyListIntervalContent
                val textWiFiMos = rememberCoroutineScope.value
                // Adds the panel item only when the string state contains a digit, so an empty
                // string adds nothing.
                if (textWiFiMos.any { it.isDigit() }){
                    val textWiFiMosPanelState = HomeScreenLambda9(outAllowance, rememberCoroutineScope, bus, 3)
                    it.item(key = null, content = ComposableLambdaImpl(1410228940, textWiFiMosPanelState, true))
                }
                // Adds one unkeyed item per bus event. The AdvancedScreenItems argument goes in
                // the content-type position, and each item's content is built from the events, the
                // callback and the colors.
                it.items(busEvents.size, null, AdvancedScreenItems(4, busEvents), ComposableLambdaImpl(802480018, MessagesTabItems(busEvents, outAllowance, bus, 2), true))
                return Unit
            }
        }
    }
}

/*
 * Fills a LazyListScope with rows for the home or advanced list from values captured at
 * construction. invoke casts p1 to the scope and adds items in a fixed order. Branch 0 adds each
 * row only when its condition on AppState, steps or setup holds. The other branch adds four fixed
 * rows, then up to 150 log lines. Captured slots are typed Any? and cast on every call, so each
 * slot must hold the type its branch reads.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.currentComposer

// Several lambda bodies share this class; classId selects which one runs.
@Suppress("UNCHECKED_CAST")
class HomeListContent(private val captured0: Any?, private val captured1: Any?, private val captured2: Any?, private val captured3: Any?, private val captured4: Any?, private val classId: kotlin.Int) : Function1<Any?, Any?> {

  /**
   * Stores the arguments out of order, so the default branch reads function as onTestCapture,
   * function1 as onTestInject, function2 as onShareReport and function3 as onCopyAdb; classId 4
   * selects that branch.
   */
  constructor(state: AppState, function: Function0<*>, function1: Function0<*>, function2: Function0<*>, function3: Function0<*>) :
    this(state, function1, function2, function, function3, 4)

  override fun invoke(p1: Any?): Any? {
    // Any classId other than 0 runs the default branch, which builds the advanced list.
    when (classId) {
      0 -> {
        val state = captured0 as AppState
        val setup = captured1 as AudioSetup?
        val steps = captured2 as List<*>
        val onAccount = captured3 as Function0<*>
        val onStep = captured4 as Function1<*, *>

        val ls = p1 as LazyListScope
        val update = state.update
        if (update != null) ls.item {
            GuideLambda8(7, update).invoke(this, currentComposer, 0)
        }
        ls.item {
            HomeItemContent(state, onAccount as () -> Unit, 0)(this)
        }
        // Shown when a required item is missing, or when a setup exists but the bridge is null or
        // its engine flag is false. With setup set, nothing missing and bridge null, this row and
        // the audio setup card both appear.
        if (state.missingRequired.isNotEmpty() || (setup != null && state.bridge.let { it == null || !it.engine })) {
            ls.item { SetupRequiredItem({}) }
        }

        ls.item {
            HomeSectionContent(state, 0)(this)
        }
        val bridge = state.bridge
        // A bridge whose call is exactly "idle" adds no row.
        if (bridge != null && bridge.call != "idle") {
          ls.item {
              GuideLambda8(8, bridge).invoke(this, currentComposer, 0)
          }
        }
        if (!steps.isEmpty())
          ls.item {
              SetupCard(steps as List<SetupStep>)
          }
        // A non-empty missingRequired hides this card even when a setup exists.
        if (setup != null && state.missingRequired.isEmpty()) ls.item {
            AudioSetupCard(setup,
            onStep as (Int) -> Unit)
        }
        if (state.bridge != null)
          ls.item {
              HomeSectionContent(state, 2)(this)
          }
        return Unit
      }
      else -> {
        val state = captured0 as AppState
        val onTestCapture = captured3 as Function0<*>
        val onTestInject = captured1 as Function0<*>
        val onShareReport = captured2 as Function0<*>
        val onCopyAdb = captured4 as Function0<*>

        val ls = p1 as LazyListScope
        ls.item { AudioTests(state, onTestCapture as () -> Unit, onTestInject as () -> Unit) }
        ls.item { HomeSectionContent(state, 3)(this) }
        ls.item { ReportGroup(onShareReport as () -> Unit, onCopyAdb as () -> Unit) }
        ls.item { SecuritySummaryItem() }
        // Keeps at most the first 150 entries, so a 400-line log gives 150 rows and a 20-line log
        // gives 20; with key null, rows are keyed by position.
        val kept = state.log.take(150)
        ls.items(
          count = kept.size,
          key = null,
          contentType = { null },
          itemContent = { index -> LogLine(kept[index]) }
        )
        return Unit
      }
    }
  }
}

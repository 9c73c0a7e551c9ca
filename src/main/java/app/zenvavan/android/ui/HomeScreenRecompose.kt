/*
 * Calls HomeScreen or AdvancedScreen again with arguments captured at construction, receiving the
 * composer as p1. Each public constructor sets classId: the HomeScreen form stores 0 and the
 * AdvancedScreen form stores 1. invoke sets bit 0 of flags and passes the result through
 * AnchoredGroupPath.updateChangedFlags before calling the screen.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Restart lambdas for HomeScreen (classId 0) and AdvancedScreen (classId 1).
class HomeScreenRecompose private constructor(private val captured0: Any?, private val captured1: Any?, private val captured2: Any?, private val captured3: Any?, private val captured4: Any?, private val captured5: Any?, private val flags: kotlin.Int, private val classId: kotlin.Int) : Function2<Any?, Any?, Any?> {

  /**
   * Puts values in slot 3 and function in slot 4, function1 in slot 1, function2 in slot 2 and
   * function3 in slot 5, so branch 1 hands them to AdvancedScreen in this constructor's order.
   */
  constructor(state: AppState, values: PaddingValues, function: Function0<*>, function1: Function0<*>, function2: Function0<*>, function3: Function0<*>, flags: kotlin.Int) :
    this(state, function1, function2, values, function, function3, flags, 1)

  constructor(state: AppState, list: List<*>, setup: AudioSetup?, values: PaddingValues, function: Function0<*>, function1: Function1<*, *>, flags: kotlin.Int) :
    this(state, list, setup, values, function, function1, flags, 0)

  override fun invoke(p1: Any?, p2: Any?): Any? {
    when (classId) {
      0 -> {
        val steps = captured1 as List<*>
        val setup = captured2 as AudioSetup?
        val onStep = captured5 as Function1<*, *>
        val composer = p1 as ComposerImpl
        // Forces bit 0 on, so flags 6 becomes 7 before the update.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)

        HomeScreen(
          captured0 as AppState,
          steps,
          setup,
          captured3 as PaddingValues,
          captured4 as Function0<*>,
          onStep,
          composer,
          updateChangedFlags
        )
      }
      else -> {
        val composer = p1 as ComposerImpl
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)

        AdvancedScreen(
          captured0 as AppState,
          captured3 as PaddingValues,
          captured4 as Function0<*>,
          captured1 as Function0<*>,
          captured2 as Function0<*>,
          captured5 as Function0<*>,
          composer,
          updateChangedFlags
        )
      }
    }
    // Both branches fall through to here.
    return Unit
  }
}

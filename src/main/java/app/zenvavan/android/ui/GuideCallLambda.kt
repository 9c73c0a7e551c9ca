/*
 * Holds one of several composable calls as a (Composer, Int) function, so the same call can run
 * again later with the same arguments. The primary constructor stores an integer, a selector and
 * two untyped arguments. The two secondary constructors fill those slots for the phone-key branch
 * and the lazy-item branches. invoke picks a branch by classId, casts first and second to the
 * types that call needs, and builds its changed flags from value.
 */
package app.zenvavan.android.ui

import androidx.compose.animation.core.Transition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.text.ContextMenuArea
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope

import app.zenvavan.android.client.BarButton
import app.zenvavan.android.client.ClientCallActivity
import app.zenvavan.android.client.PhoneKey

/**
 * Restarts the composable call selected by [classId] with the captured arguments on recomposition.
 */
class GuideCallLambda(
    private val value: Int,
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : (Composer, Int) -> Unit {

    /**
     * Maps to classId 10, with number stored as first and text as second to match the casts in
     * that branch, while value stays the leading argument of PhoneKey.Composer.
     */
    constructor(value: Int, text: String, number: Int?, flags: Int) : this(value, 10, number, text)

    /**
     * Index becomes value and is passed on as the item index, provider becomes first and key
     * second. The casts hold only with classId 3 and a LazyListItemProviderImpl, or classId 4 and
     * a LazyGridItemProviderImpl.
     */
    constructor(provider: LazyLayoutItemProvider, index: Int, key: Any?, flags: Int, classId: Int) :
        this(index, classId, provider, key)

    /**
     * The incoming Int is ignored and the flags come from the captured value. A stored argument of
     * the wrong runtime class throws ClassCastException, and any classId outside 0 to 12 falls
     * through to SignInScreen.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, ignored: Int): Unit = when (classId) {
        0 -> {
            // In this and most other branches, value carries the caller's changed flags, and or 1
            // sets their lowest bit before updateChangedFlags converts them.
            MockToast(first as BoxScope, second as String, composer, updateChangedFlags(value or 1))
            Unit
        }
        1 -> {
            (first as Transition<Any?>).animateTo(second, composer, updateChangedFlags(value or 1))
            Unit
        }
        2 -> {
            Canvas(first as Modifier, second as Function1<DrawScope, Unit>, composer, updateChangedFlags(value or 1))
            Unit
        }
        // Here value is the item index rather than flags, so the flags are the constant
        // updateChangedFlags(1); branch 4 does the same for grids.
        3 -> {
            (first as LazyListItemProviderImpl).Item(value, second as Any, composer, updateChangedFlags(1))
            Unit
        }
        4 -> {
            (first as LazyGridItemProviderImpl).Item(value, second as Any, composer, updateChangedFlags(1))
            Unit
        }
        5 -> {
            ContextMenuArea(first as TextFieldSelectionManager, second as ComposableLambda, composer, updateChangedFlags(value or 1))
            Unit
        }
        // Branches 6 and 7 differ only in taking one ProvidedValue or an array of them.
        6 -> {
            CompositionLocalProvider(first as ProvidedValue<*>, second as Function2<Composer, Int, Unit>, composer, updateChangedFlags(value or 1))
            Unit
        }
        7 -> {
            CompositionLocalProvider(first as Array<out ProvidedValue<*>>, second as Function2<Composer, Int, Unit>, composer, updateChangedFlags(value or 1))
            Unit
        }
        // Unlike the other branches, the lowest bit is set on the result of updateChangedFlags,
        // not on value before the conversion.
        8 -> {
            (first as ComposableLambda).invoke(second, composer, updateChangedFlags(value) or 1)
            Unit
        }
        9 -> {
            (first as ClientCallActivity).EndButton(second as () -> Unit, composer, updateChangedFlags(value or 1))
            Unit
        }
        // value is the leading argument and first is an Int? that may be null, so the flags are
        // the constant updateChangedFlags(1), as in the item branches.
        10 -> {
            PhoneKey.Composer(value, second as String, first as Int?, composer, updateChangedFlags(1))
            Unit
        }
        11 -> {
            BarButton(first as () -> Unit, second as ComposableLambda, composer, updateChangedFlags(value or 1))
            Unit
        }
        12 -> {
            SubscriptionCard(first as AppState, second as () -> Unit, composer, updateChangedFlags(value or 1))
            Unit
        }
        else -> {
            SignInScreen(first as PaddingValues, second as () -> Unit, composer, updateChangedFlags(value or 1))
            Unit
        }
    }
}

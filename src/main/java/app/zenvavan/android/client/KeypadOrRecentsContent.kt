/*
 * Composable body that shows either the keypad or the recents list, depending on classId. The
 * weight-element constructor always selects the keypad. The callback constructor passes the
 * caller's classId through, so that classId must be non-zero. With 0, invoke would cast the
 * callback as a LayoutWeightElement. The value and halfBottom fields are passed unchanged to
 * whichever one is drawn.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

internal class KeypadOrRecentsContent private constructor(
    private val classId: Int,
    val value: Int,
    val halfBottom: Float,
    val target: Any
) : (ComposerImpl, Int) -> Unit {
    constructor(value: Int, halfBottom: Float, onOpen: (CallEntry) -> Unit, changed: Int, classId: Int) :
        this(classId, value, halfBottom, onOpen)

    constructor(value: Int, element: LayoutWeightElement, halfBottom: Float, changed: Int) :
        this(0, value, halfBottom, element)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // Variant 0 hands the stored weight element to the keypad as its layout.
            0 -> Keypad_TDGSqEk(
                value,
                target as LayoutWeightElement,
                halfBottom,
                composer,
                AnchoredGroupPath.updateChangedFlags(1)
            )
            else -> Recents_rAjV9yQ(
                value,
                halfBottom,
                target as (CallEntry) -> Unit,
                composer,
                AnchoredGroupPath.updateChangedFlags(385)
            )
        }
    }
}

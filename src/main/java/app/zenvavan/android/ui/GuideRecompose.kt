package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import app.zenvavan.android.client.StatusPill

// One class backs several restart lambdas; kind selects the composable that is called again.
class GuideRecompose private constructor(
    private val kind : Int,
    private val captured : Any?,
    private val argument : Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Int first selects StatusPill.
     */
    constructor (
        argument : Int,
        modifier : Modifier,
        flags : Int,
    ) : this(kind = 2,captured = modifier,argument = argument,)

    constructor (
        brand : GuideBrand,
        changed : Int,
    ) : this(kind = 0,captured = brand,argument = changed,)

    override fun invoke(p1: Any?, p2: Any?) : Any? {
        when (kind) {
            0 -> {
                val brand = captured as GuideBrand
                val composer = p1 as ComposerImpl
                // argument or 1 sets bit 0 before the flags are updated; for example, 16 becomes
                // 17.
                DeveloperOptionsPicture(brand,composer,AnchoredGroupPath.updateChangedFlags(argument or 1,),)
            }
            else -> {
                val modifier = captured as Modifier
                val composer = p1 as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1,)
                StatusPill(argument,changedFlags,composer,modifier,)
            }
        }
        return Unit
    }
}

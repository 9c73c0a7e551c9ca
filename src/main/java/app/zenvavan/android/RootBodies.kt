/*
 * Supplies Compose bodies for MainActivity, chosen by classId. Body 0 wraps a RootBodies with
 * classId 6 in ZenvavanTheme, and that default body draws Root. Bodies 1 and 2 call Root, and
 * bodies 4 and 5 call App, each with updated change flags. Body 3 shows SecondPhone.NotThisRole
 * with a remembered action. Bodies 0 and 3 and the default body call skipToGroupEnd when
 * shouldExecute declines.
 */
package app.zenvavan.android

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import app.zenvavan.android.ui.ZenvavanTheme

// Composable bodies of MainActivity, selected by classId.
class RootBodies(
    @JvmField val activity: MainActivity,
    @JvmField val classId: Int,
) : (ComposerImpl, Int) -> Unit {

    /**
     * The middle argument is ignored, so both constructors yield the same body.
     */
    constructor(activity: MainActivity, ignored: Int, classId: Int) : this(activity, classId)

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                // The second argument is false only when the low two bits of changed are 2. For
                // example, changed 6 gives 2 and so false, while changed 5 gives 1 and so true.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    ZenvavanTheme(Expect_jvmKt.rememberComposableLambda(-573475570, RootBodies(activity, 6), composer), composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1, 2 -> activity.Root(AnchoredGroupPath.updateChangedFlags(1), composer)
            3 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val changedInstance = composer.changedInstance(activity)
                    var onChoose = composer.rememberedValue()
                    // A new MainActivityActions with classId 3 is built only when the activity
                    // instance changed or nothing is remembered yet, so other recompositions reuse
                    // the stored callback.
                    if (changedInstance || onChoose === Composer.Empty) {
                        onChoose = MainActivityActions(activity, 3)
                        composer.updateRememberedValue(onChoose)
                    }
                    @Suppress("UNCHECKED_CAST")
                    SecondPhone.NotThisRole(onChoose as () -> Unit, composer, 48)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4, 5 -> activity.App(AnchoredGroupPath.updateChangedFlags(1), composer)
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    activity.Root(0, composer)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

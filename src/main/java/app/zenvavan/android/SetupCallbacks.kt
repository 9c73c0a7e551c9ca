package app.zenvavan.android

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Kind 0 asks for the permissions it is given through the activity's launcher; kind 21 opens the
 * walkthrough at the setup step it is given.
 */
class SetupCallbacks(private val kind: Int, private val first: Any?, private val second: Any?) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        if (kind == 0) {
            // A dialog can still show for a permission that was never refused.
            couldAsk = true
            (second as ManagedActivityResultLauncher<Array<String>, *>).launch(arg as Array<String>)
        } else {
            (first as MutableState<Int>).value = arg as Int
            (second as MutableState<MainActivity.Screen>).value = MainActivity.Screen.GUIDE
        }
    }
}

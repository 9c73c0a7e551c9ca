package app.zenvavan.android

import androidx.compose.runtime.MutableState

/** The account page's way out, e.g. after signing out: back to home with the state read again. */
class AccountPageExit(private val activity: MainActivity, private val screen: MutableState<*>, private val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        activity.state.refresh()
        (screen as MutableState<MainActivity.Screen>).value = MainActivity.Screen.HOME
    }
}

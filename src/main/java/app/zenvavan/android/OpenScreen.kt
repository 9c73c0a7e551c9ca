package app.zenvavan.android

import androidx.compose.runtime.MutableState

/**
 * Opens a page of the bridge app; [kind] picks it: 9 the walkthrough, 10 home (back from the
 * walkthrough), 11 advanced, 12 settings and 13 account (the home top bar's buttons).
 */
class OpenScreen(private val screen: MutableState<*>, private val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (screen as MutableState<MainActivity.Screen>).value = when (kind) {
            9 -> MainActivity.Screen.GUIDE
            11 -> MainActivity.Screen.ADVANCED
            12 -> MainActivity.Screen.SETTINGS
            13 -> MainActivity.Screen.ACCOUNT
            else -> MainActivity.Screen.HOME
        }
    }
}

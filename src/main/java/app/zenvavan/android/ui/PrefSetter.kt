/*
 * Saves one setting, picked by kind, both to AppState and to persisted preferences. An instance
 * can be passed wherever an (Any?) -> Unit callback is expected.
 */
package app.zenvavan.android.ui

class PrefSetter(
    private val state: AppState,
    private val kind: Int,
) : Function1<Any?, Unit> {
    override fun invoke(v: Any?) {
        // Kinds 0 and 1 expect an Int, and every other kind expects a Boolean. A value of the
        // wrong type throws at the cast.
        when (kind) {
            0 -> {
                val method = v as Int
                state.captureMethod = method
                state.prefs.prefs.edit().putInt("capture_method", method).apply()
            }
            1 -> {
                val method = v as Int
                state.injectMethod = method
                state.prefs.prefs.edit().putInt("inject_method", method).apply()
            }
            else -> {
                val muted = v as Boolean
                state.muteMic = muted
                state.prefs.prefs.edit().putBoolean("mute_mic", muted).apply()
            }
        }
    }
}

package app.zenvavan.android.client

import kotlin.jvm.functions.Function0

/** kind 0: refreshes the call screen; otherwise toggles the mute and refreshes. */
class CallControlAction(
    private val activity: ClientCallActivity,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            // The call screen takes version as a parameter, so bumping it recomposes it.
            0 -> activity.version++
            else -> {
                ClientAudio.muted = !ClientAudio.muted
                activity.version++
            }
        }
    }
}

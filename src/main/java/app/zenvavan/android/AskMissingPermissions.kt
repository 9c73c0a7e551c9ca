/*
 * Chooses which missing permission names to pass: body 0 passes the required ones and then the
 * optional ones, and any other classId passes only the optional ones.
 */
package app.zenvavan.android

// Passes the missing permissions as an array to the given request function.
class AskMissingPermissions(
    @JvmField val request: (Array<String>) -> Any?,
    @JvmField val activity: MainActivity,
    @JvmField val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                // An empty result still calls request, with an empty array.
                val missing = activity.state.missingRequired + activity.state.missingOptional
                request(missing.toTypedArray())
            }
            else -> {
                val missingOptional = activity.state.missingOptional
                request(missingOptional.toTypedArray())
            }
        }
    }
}

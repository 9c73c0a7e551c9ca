/*
 * When invoked, passes onPick the PhoneKey.of form of the code and the raw code.
 */
package app.zenvavan.android.client

class PickCodeAction(private val onPick: (Any, String) -> Unit, private val code: String) : Function0<Unit> {
    override fun invoke() {
        onPick(PhoneKey.of(code), code)
    }
}

/*
 * Wraps the bridge's still-ringing check for one id as a Boolean function.
 */
package app.zenvavan.android

class StillRingingCheck(
    private val bridge: BridgeService,
    private val id: String
) : () -> Boolean {
    override fun invoke(): Boolean = bridge.wakeIPhoneStillRinging(id)
}

/*
 * Dispatches on the kind given at construction whenever it is invoked: kinds 0 and 3 build objects
 * around the service, 2 returns the stored pairing key, and 1 and the rest queue service steps.
 */
package app.zenvavan.android

import app.zenvavan.android.data.GlobalEdition

class BridgeServiceLambda1(private val service: BridgeService, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> LanKnock(service)
        1 -> {
            service.bridge.execute(ServiceSteps(service, 6))
            Unit
        }
        2 -> service.prefs.pairingKey
        3 -> GlobalEdition(service)
        else -> {
            // Runs when the SIM cards change.
            service.calls.resubscribe()
            service.io.execute(ServiceSteps(service, 5))
            BridgeService.log("SIM cards changed: ${service.sims.sims.size}")
            Unit
        }
    }
}

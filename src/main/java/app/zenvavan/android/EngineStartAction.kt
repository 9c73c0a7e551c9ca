package app.zenvavan.android

import rikka.shizuku.Shizuku

/** Setup step actions: 24 asks Shizuku for its permission, 25 and 26 start the engine again. */
class EngineStartAction(private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 24) {
            runCatching { Shizuku.requestPermission(kind) }.onFailure { BridgeService.log("Shizuku isn't running: ${it.message}") }
            return
        }
        val bridge = BridgeService.instance ?: return
        bridge.adb.execute(ServiceSteps(bridge, 11))
    }
}

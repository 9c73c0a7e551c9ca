package app.zenvavan.android

import android.os.Handler
import android.telecom.Call
import com.google.zxing.client.android.AmbientLightManager
import com.google.zxing.client.android.InactivityTimer
import com.journeyapps.barcodescanner.camera.CameraInstance
import org.json.JSONObject

/**
 * Kind selects both the action and the target type; the secondary constructor always uses kind 1
 * with a Call.
 */
class BridgeServiceLambda28(private val kind: Int, val target: Any, val on: Boolean) : Runnable {
        constructor(on: Boolean, call: Call) : this(1, call, on)

        override fun run() {
                when (kind) {
                    0 -> {
                        val message = JSONObject().put("t", "find_phone").put("on", on)
                        (target as BridgeService).client.send(message)
                        BridgeService.log(if (on) "Ringing so this phone can be found" else "Stopped ringing to be found")
                    }
                    1 -> {
                        val call = target as Call
                        if (on) call.hold() else call.unhold()
                    }
                    2 -> (target as AmbientLightManager).cameraManager.setTorch(on)
                    3 -> {
                        // the target is a receiver whose enclosing instance is the InactivityTimer
                        val outerField = target.javaClass.getDeclaredField("this\$0")
                        outerField.isAccessible = true
                        val timer = outerField.get(target) as InactivityTimer
                        timer.onBattery = on
                        if (timer.registered) {
                            val handler: Handler = timer.handler
                            // Every pending callback is cleared, and the 300000 ms (5 minute)
                            // timeout is re-armed only on battery.
                            handler.removeCallbacksAndMessages(null)
                            if (timer.onBattery) handler.postDelayed(timer.callback, 300000L)
                        }
                    }
                    else -> (target as CameraInstance).cameraManager.setTorch(on)
                }
            }
    }

/*
 * Reacts to setting changes for the bridge service, with classId choosing the branch. Value 0
 * empties the cached contact names. Value 1 logs the wireless debugging state, counts quick
 * on-then-off flips and reconnects ADB. Any other value logs USB debugging and developer options
 * and records when either was switched off. All state it reads and writes lives on the shared
 * BridgeService.
 */
package app.zenvavan.android

import android.database.ContentObserver
import android.os.Handler
import android.os.SystemClock
import app.zenvavan.android.adb.PairingNotifier

class SettingObserver(
    handler: Handler? = null,
    private val bridge: BridgeService,
    private val classId: Int
) : ContentObserver(handler) {

    /**
     * This constructor passes no Handler and uses classId 0, so it builds the contacts observer.
     */
    constructor(bridge: BridgeService) : this(
        bridge = bridge,
        classId = 0,
    )

    override fun onChange(selfChange: Boolean) {
        when (classId) {
            // Contacts changed: drop cached names.
            0 -> {
                val names = bridge.names
                // It locks on names while clearing, which matches any code that synchronizes on
                // the same object.
                synchronized(names) { names.cache.clear() }
            }

            // Wireless debugging setting changed.
            1 -> {
                // When the service holds no stored value, it probes the hotspot interface instead;
                // a null result is logged as unknown.
                val hotspotOn = bridge.hotspotOn ?: BridgeService.hotspotInterfaceUp()
                BridgeService.log(
                    "Wireless debugging ${BridgeService.onOff(bridge.wireless.wirelessDebuggingOn)}" +
                        "${if (bridge.wireless.ownSwitch) " (by Zenvavan)" else ""}: " +
                        "Wi-Fi ${BridgeService.onOff(bridge.wireless.onWifi)}, " +
                        "hotspot ${hotspotOn?.let { BridgeService.onOff(it) } ?: "unknown"}"
                )
                // Changes the app made itself are left out of flip counting and reconnecting.
                if (!bridge.wireless.ownSwitch) {
                    val service = bridge
                    val wirelessDebuggingOn = service.wireless.wirelessDebuggingOn
                    val now = SystemClock.elapsedRealtime()
                    if (wirelessDebuggingOn) {
                        // Storing the switch-on time lets the next off event measure how long it
                        // stayed on.
                        service.wdOnAt = now
                    } else if (service.wdOnAt != 0L && now - service.wdOnAt <= 4000L) {
                        // Switched off again within 4 s of being switched on: count it as a flip.
                        service.wdOnAt = 0L
                        // Only flips from the last 600,000 ms (10 minutes) are kept, so flips at 0
                        // s and 300 s give size 2 and trigger the notice.
                        service.wdFlips.removeAll { now - it > 600_000L }
                        service.wdFlips.add(now)
                        // The notice repeats at most once per hour, and a lastWdFlipNotice of 0
                        // means none has been sent yet.
                        if (service.wdFlips.size >= 2 &&
                            (service.lastWdFlipNotice == 0L || now - service.lastWdFlipNotice > 3_600_000L)
                        ) {
                            service.lastWdFlipNotice = now
                            BridgeService.log("Wireless debugging keeps switching itself off: telling the user how to keep it on")
                            PairingNotifier.notice(
                                service,
                                R.string.wd_keeps_off_title,
                                R.string.wd_keeps_off_text,
                                PairingNotifier.developerSettings(),
                                10,
                            )
                        }
                    }
                }
                if (bridge.wireless.wirelessDebuggingOn && !bridge.wireless.ownSwitch) {
                    // The reconnect runs on the adb executor rather than on this observer's
                    // thread.
                    bridge.adb.execute { bridge.connectAdb() }
                }
            }

            // USB debugging or developer options setting changed.
            else -> {
                val ownSwitch = bridge.wireless.ownSwitch
                val usbDebuggingOn = bridge.wireless.usbDebuggingOn
                val developerOptionsOn = bridge.wireless.developerOptionsOn
                BridgeService.log(
                    "USB debugging ${BridgeService.onOff(usbDebuggingOn)}, " +
                        "Developer options ${BridgeService.onOff(developerOptionsOn)}" +
                        "${if (ownSwitch) " (by Zenvavan)" else ""}: " +
                        "Wi-Fi ${BridgeService.onOff(bridge.wireless.onWifi)}, " +
                        "engine ${if (bridge.engine.connected) "running" else "not running"}"
                )
                // Only switches the app did not make are recorded, and developer options being off
                // takes precedence as the recorded reason.
                if (!ownSwitch && (!usbDebuggingOn || !developerOptionsOn)) {
                    bridge.switchedOff = if (!developerOptionsOn) "developer_options" else "usb_debugging"
                    bridge.switchedOffAt = SystemClock.elapsedRealtime()
                    val now = System.currentTimeMillis()
                    // This uses wall-clock time, unlike switchedOffAt, and sends at most one
                    // notice per 86,400,000 ms, and only once paired.
                    if (bridge.wireless.paired && now - bridge.lastSwitchedOffNotice > 86_400_000L) {
                        bridge.lastSwitchedOffNotice = now
                        PairingNotifier.notice(
                            bridge,
                            R.string.debugging_off_title,
                            if (!developerOptionsOn) R.string.debugging_off_developer_text else R.string.debugging_off_usb_text,
                            PairingNotifier.developerSettings(),
                            14,
                        )
                    }
                }
            }
        }
    }
}

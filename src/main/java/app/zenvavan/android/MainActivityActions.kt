/*
 * Dispatches MainActivity's button actions by classId. The actions cover role choice, clearing
 * pairing data, starting a timed wake test, running audio tests, and opening system settings
 * screens. Bodies that touch the bridge read BridgeService.instance and skip that work while it is
 * null. Body 5 hands its work to the bridge's executor and ticker rather than running it in place.
 */
package app.zenvavan.android

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.data.License
import app.zenvavan.android.engine.AudioMethods
import java.util.concurrent.TimeUnit

// Each classId selects one of MainActivity's action bodies.
class MainActivityActions(
    @JvmField val activity: MainActivity,
    @JvmField val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            // Hops to the UI thread so `updateRequired` and the state refresh in body 1 of
            // `StateRefresh` run there.
            0 -> activity.runOnUiThread(StateRefresh(activity, 1))
            1 -> activity.chooseRole("bridge")
            2 -> activity.chooseRole("client")
            3 -> activity.chooseRole("client")
            4 -> {
                // Removes the pairing key and both tokens from the activity's preferences. Active
                // client connections are then dropped only if a bridge service instance exists,
                // and the state is refreshed whether or not one does.
                activity.state.prefs.prefs.edit().remove("pairing_key").remove("voip_token").remove("alert_token").apply()
                val bridgeService = BridgeService.instance
                if (bridgeService != null) {
                    bridgeService.client.disconnectAll(null)
                }
                activity.state.refresh()
            }
            5 -> {
                val bridgeService = BridgeService.instance
                // The checks run in order and the first failing one picks the toast. Only when all
                // of them pass does the wake test start, and in that case no toast is shown.
                var message: Int? = null
                if (bridgeService == null) {
                    message = R.string.toast_turn_on_bridge
                } else if (bridgeService.prefs.prefs.getString("voip_token", null) == null) {
                    message = R.string.wake_test_no_token
                } else if (!bridgeService.account.signedIn) {
                    message = R.string.wake_test_no_subscription
                } else if (bridgeService.account.licenseState != License.State.ACTIVE) {
                    message = R.string.wake_test_no_subscription
                } else {
                    // The id is the current time in milliseconds with a t prefix. For example, at
                    // 5000 ms the id is t5000, and wakeTests maps it to its start time.
                    val testId = "t" + System.currentTimeMillis()
                    bridgeService.wakeTests[testId] = System.currentTimeMillis()
                    bridgeService.wakeTestResult = bridgeService.getString(R.string.wake_test_running)
                    // Body 3 of PeerSteps gets the same test id that body 4 receives later from
                    // the ticker.
                    bridgeService.bridge.execute(PeerSteps(bridgeService, testId, 3))
                    // Give the wake test 30 seconds before the timeout body runs.
                    bridgeService.ticker.schedule(PeerSteps(bridgeService, testId, 4), 30L, TimeUnit.SECONDS)
                }
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
            // Passes every index of AudioMethods.CAPTURE, in order, to test. Body 7 does the same
            // for INJECT, with 9000 instead of 3000.
            6 -> activity.test("test_capture", AudioMethods.CAPTURE.indices.toList(), 3000)
            7 -> activity.test("test_inject", AudioMethods.INJECT.indices.toList(), 9000)
            8 -> {
                // The extra names the toggle_adb_wireless entry of the developer settings screen.
                // Body 12 sends this same intent.
                val intent = Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").putExtra(":settings:fragment_args_key", "toggle_adb_wireless").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            9 -> {
                val intent = Intent("android.settings.DEVICE_INFO_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            10 -> {
                val intent = Intent("android.settings.WIFI_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            11 -> {
                PairingNotifier.showCodeEntry(activity)
                activity.startActivity(PairingNotifier.developerSettings())
            }
            12 -> {
                val intent = Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").putExtra(":settings:fragment_args_key", "toggle_adb_wireless").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            // The package URI points at this app's own entry, built from activity.packageName.
            13 -> activity.startActivity(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + activity.packageName)))
            else -> activity.startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.packageName)))
        }
    }
}

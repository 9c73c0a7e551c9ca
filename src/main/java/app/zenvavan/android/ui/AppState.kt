/*
 * Gathers everything the screens show into Compose state holders, so assigning any field redraws
 * the screens that read it. The constructor reads prefs and the account once; refresh() then
 * re-reads bridge, Shizuku, permission, battery, file-access, wireless-ADB, update, pairing, log
 * and account state. Values come from the running BridgeService instance when there is one,
 * otherwise from system services and a fresh WirelessAdb probe. muteMic, captureMethod,
 * injectMethod and enabled are set only at construction, so refresh() leaves any other changes to
 * them in place.
 */
package app.zenvavan.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.MainActivity
import app.zenvavan.android.Prefs
import app.zenvavan.android.ShizukuEngine
import app.zenvavan.android.adb.WirelessAdb
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.License

/**
 * Everything the screens display, in one place, re-snapshotted on demand (`refresh()`).
 */
class AppState(val context: MainActivity) {
    val prefs = Prefs(context)
    val accountStore = AccountStore(context)
    private val globalPrefs = context.getSharedPreferences("global", 0)

    /**
     * readAccount() uses accountStore, so this property must stay below accountStore; Kotlin runs
     * property initializers in declaration order.
     */
    var account by mutableStateOf(readAccount())

    // Cleared on every refresh().
    var globalEnded by mutableStateOf(false)

    // Calls
    var bridge by mutableStateOf<BridgeService.Status?>(null)
    var shizuku by mutableStateOf(ShizukuEngine.State.NOT_INSTALLED)

    var muteMic by mutableStateOf(prefs.prefs.getBoolean("mute_mic", true))

    // Persisted in prefs; -1 when unset.
    var captureMethod by mutableStateOf(prefs.prefs.getInt("capture_method", -1))
    var injectMethod by mutableStateOf(prefs.prefs.getInt("inject_method", -1))

    // Permissions / status
    var missingRequired by mutableStateOf<List<String>>(emptyList())
    var missingOptional by mutableStateOf<List<String>>(emptyList())
    var batteryUnrestricted by mutableStateOf(true)
    var filesAccess by mutableStateOf(true)

    // Wireless ADB state, read from the running bridge's WirelessAdb or a fresh one.
    // usbDebuggingOff ⇒ USB debugging is currently off.
    var adbDevOptions by mutableStateOf(false)
    var adbWifi by mutableStateOf(false)
    var adbPaired by mutableStateOf(false)
    var adbOn by mutableStateOf(false)
    var adbCanToggle by mutableStateOf(false)
    var usbDebuggingOff by mutableStateOf(false)
    var update by mutableStateOf<AppUpdates.Info?>(null)

    // LAN addresses and pairing key shown to the user.
    var hosts by mutableStateOf<List<String>>(emptyList())
    var pairingKey by mutableStateOf("")

    var log by mutableStateOf<List<String>>(emptyList()) // newest first
    var wakeTest by mutableStateOf<String?>(null)

    // Persisted "start_on_boot" pref, default on.
    var enabled by mutableStateOf(prefs.prefs.getBoolean("start_on_boot", true))

    fun refresh() {
        // Bridge status is read straight off the in-process service; null when it isn't running.
        val svc = BridgeService.instance
        // The Android-only flag is true only when there is at least one peer and every peer
        // reports "android". Equal hotspot and Wi-Fi SSIDs collapse to one entry. Each SIM label
        // drops empty parts and duplicates: name "A" with carrier "A" gives "A", and "A" with "B"
        // gives "A · B".
        bridge = if (svc == null) null else BridgeService.Status(
            svc.engine.connected,
            svc.clientNames(),
            svc.peers.isNotEmpty() && svc.peers.values.all { it.platform == "android" },
            svc.callState,
            svc.number,
            svc.bridged,
            svc.audioOn,
            listOfNotNull(svc.hotspotSsid, svc.wifiSsid).toSet().toList(),
            svc.sims.sims.map { info -> listOf(info.name, info.carrier).filter { it.isNotEmpty() }.toSet().toList().joinToString(" · ") },
            svc.engineStart,
        )
        // Used when the bridge or its Shizuku engine is absent. getPackageInfo throws for a
        // missing package, and runCatching turns that into NOT_INSTALLED. A found package gives
        // NOT_RUNNING.
        shizuku = BridgeService.instance?.shizuku?.state()
            ?: if (context.run { runCatching { packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) } }.isSuccess) ShizukuEngine.State.NOT_RUNNING
               else ShizukuEngine.State.NOT_INSTALLED
        // Keeps only permissions not yet granted, so an empty list means all are granted.
        missingRequired = REQUIRED.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        missingOptional = OPTIONAL.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        val pm = context.getSystemService(PowerManager::class.java)!!
        batteryUnrestricted = pm.isIgnoringBatteryOptimizations(context.packageName)
        filesAccess = Environment.isExternalStorageManager()
        // A running bridge's probe is reused; otherwise a new WirelessAdb is built on each
        // refresh.
        val probe = BridgeService.instance?.wireless ?: WirelessAdb(context)
        adbDevOptions = probe.developerOptionsOn
        adbWifi = probe.onWifi
        adbPaired = probe.paired
        adbOn = probe.wirelessDebuggingOn
        adbCanToggle = probe.canToggle
        usbDebuggingOff = !probe.usbDebuggingOn
        update = AppUpdates.available(context)

        // Pairing info
        hosts = lanAddresses()
        pairingKey = prefs.pairingKey

        // The copy is taken while holding the LOG lock, so other threads that add lines under that
        // lock cannot change the list mid-copy. asReversed gives a reversed view of that copy,
        // newest first.
        log = synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }.asReversed()
        wakeTest = BridgeService.instance?.wakeTestResult
        account = readAccount()
        globalEnded = false
    }

    /**
     * Snapshot of account state read from the account store's prefs.
     */
    fun readAccount(): Account {
        val l = accountStore.licenseState
        val p = accountStore.prefs
        // daysLeft rounds up to whole days: with 1.5 days left, (129,600,000 + 86,399,999) /
        // 86,400,000 = 2. Integer division truncates toward zero, so a time just past expiry gives
        // 0. needsCheck holds only when the user is signed in, the license state is CHECK_NEEDED
        // and expires_at is still in the future.
        return Account(
            signedIn = accountStore.signedIn,
            tel = p.getString("tel", null),
            referralCode = p.getString("referral_code", null),
            active = l == License.State.ACTIVE,
            daysLeft = if (accountStore.licenseState == License.State.ACTIVE) {
                ((p.getLong("expires_at", 0L) - System.currentTimeMillis() + 86_400_000L - 1) / 86_400_000L).toInt()
            } else 0,
            expiresAt = p.getLong("expires_at", 0L),
            needsCheck = accountStore.signedIn
                && l == License.State.CHECK_NEEDED
                && p.getLong("expires_at", 0L) > System.currentTimeMillis(),
        )
    }

    /**
     * Compose's mutableStateOf uses structural equality by default, so assigning an Account equal
     * to the current one does not trigger a redraw.
     */
    data class Account(val signedIn: Boolean, val tel: String?, val referralCode: String?, val active: Boolean, val daysLeft: Int, val expiresAt: Long, val needsCheck: Boolean)

    /**
     * Both lists are built once, when the class loads, so the SDK check for POST_NOTIFICATIONS
     * runs only once.
     */
    companion object {
        /**
         * Permissions the app needs; POST_NOTIFICATIONS only from API 33.
         */
        val REQUIRED = listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CALL_PHONE,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filterNotNull()

        /**
         * Has no SDK gating, unlike REQUIRED. refresh() checks each entry with
         * checkSelfPermission.
         */
        val OPTIONAL = listOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
        )
    }
}

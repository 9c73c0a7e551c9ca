/*
 * Runs the bridge as a foreground service. onCreate builds the stores, the client server and the
 * engine link, then registers content observers, broadcast receivers and the SIM listener,
 * advertises the client port over DNS-SD and starts a 30-second upkeep tick. onDestroy unregisters
 * the observers, receivers and SIM listener and stops the servers. The volatile fields hold the
 * call, peer and engine state that the step classes read and change from the single-thread
 * executors, each of which runs its jobs in the order they were queued. Outgoing traffic goes
 * through ClientServer: callJson and sendCall build each slot's own view of the call, routed sends
 * one frame to every main slot, and Batches splits long lists into sized frames. Texts for ios
 * peers are announced through push wakes that carry a one-time code, which ClientServer later
 * redeems through notifyCode and spendNotifyCode.
 */
package app.zenvavan.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.Call
import android.telephony.SubscriptionManager
import android.util.Base64
import android.util.Log
import app.zenvavan.android.adb.WirelessAdb
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ContactNames
import app.zenvavan.android.data.DeviceStatus
import app.zenvavan.android.data.Filters
import app.zenvavan.android.data.GlobalEdition
import app.zenvavan.android.data.License
import app.zenvavan.android.data.SimRepository
import app.zenvavan.android.data.SmsRepository
import app.zenvavan.android.engine.EngineClient
import app.zenvavan.protocol.Secure
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.NetworkInterface
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The bridge: the foreground service on the phone with the SIM. It owns the servers for the paired
 * phones and the engine, follows the calls and texts, and hands each job to its task classes.
 */
class BridgeService : Service() {

    /**
     * Returning null means nothing can bind to the service; it only runs as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Snapshot of the bridge state for the screens. */
    data class Status(
        val engine: Boolean,
        val client: String?,
        val clientAndroid: Boolean,
        val call: String,
        val number: String?,
        val bridged: Boolean,
        val audio: Boolean,
        val networks: List<String>,
        val sims: List<String>,
        val engineStart: EngineStart,
    )

    /** Levels of the paired phone's call audio, for the diagnostics. */
    class AudioMeter {
        /**
         * These counters are reset only under synchronized(pairedAudio), and stopAudio reads them
         * under the same lock. stopAudio divides samples by 16000 for the seconds it logs.
         */
        var samples = 0L
        var partPeak = 0
        var partSamples = 0
        var peak = 0
        var soundFrames = 0
    }

    // Ordered single threads: each keeps its jobs in the order they came.
    val bridge: ExecutorService = Executors.newSingleThreadExecutor()
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    val sync: ExecutorService = Executors.newSingleThreadExecutor()
    val adb: ExecutorService = Executors.newSingleThreadExecutor()
    val keypad: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * This is the only scheduled executor. It drives the upkeep tick and the delayed checks, and
     * mostly hands the real work on to bridge or adb.
     */
    val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * All of these are set in onCreate, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
    lateinit var account: AccountStore
    lateinit var client: ClientServer
    lateinit var engine: EngineLink
    lateinit var calls: CallController
    lateinit var sims: SimRepository
    lateinit var sms: SmsRepository
    lateinit var filters: Filters
    lateinit var names: ContactNames
    lateinit var device: DeviceStatus
    lateinit var findPhone: FindPhone
    lateinit var reports: AutoReports
    lateinit var wireless: WirelessAdb
    lateinit var shizuku: ShizukuEngine
    /**
     * These are built on first use, not in onCreate.
     */
    val knock: LanKnock by lazy { BridgeServiceLambda1(this, 0)() as LanKnock }
    val roam: GlobalEdition by lazy { BridgeServiceLambda1(this, 3)() as GlobalEdition }
    val pairedAudio = AudioMeter()
    /**
     * Held only between startAudio and stopAudio or releaseLocks.
     */
    var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * These lists let onDestroy unregister exactly what was registered; watch adds an observer
     * only if its registration did not throw.
     */
    private val observers = ArrayList<ContentObserver>()
    private val receivers = ArrayList<BroadcastReceiver>()

    // The call on this phone, as the paired phones see it.
    @Volatile var callState = "idle"
    @Volatile var direction: String? = null
    @Volatile var number: String? = null
    @Volatile var name: String? = null
    @Volatile var callId: String? = null
    @Volatile var callSim: Int? = null
    @Volatile var bridged = false
    /**
     * The slot the call is bridged to. callJson reports bridged as true only to this slot, and
     * startAudio refuses to start without it.
     */
    @Volatile var owner: String? = null
    @Volatile var answerRequested = false
    @Volatile var answerBy: String? = null
    @Volatile var dialRequested: String? = null
    @Volatile var dialBy: String? = null
    @Volatile var rebridgeUntil = 0L
    @Volatile var rebridgeSlot: String? = null
    /**
     * The telecom call that callState describes; syncCalls adopts, replaces or clears it from the
     * live call list.
     */
    @Volatile var primaryCall: Call? = null
    /**
     * A further live call beside primaryCall, or null; syncCalls creates, promotes or ends it.
     */
    @Volatile internal var second: SecondCall? = null
    @Volatile var held = false
    @Volatile var audioOn = false
    @Volatile var audioStartInfo: JSONObject? = null

    // Paired phones.
    val peers: MutableMap<String, Peer> = ConcurrentHashMap()
    val lastFrame: MutableMap<String, Long> = ConcurrentHashMap()
    @Volatile var awaySince = 0L
    @Volatile var iphoneInBackground = false
    @Volatile var iphoneOnline = false
    val acked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val recentSms: MutableMap<String, Long> = ConcurrentHashMap()
    @Volatile var notifyGrant: String? = null
    /**
     * One-time codes keyed by the code string, each with its expiry and the text it unlocks.
     * wakeIPhone fills the map, notifyCode looks codes up, and spendNotifyCode removes them.
     */
    private val notifyCodes = ConcurrentHashMap<String, NotifyCode>()
    @Volatile var deleteBy: String? = null
    @Volatile var batt: Pair<Int, Boolean>? = null
    @Volatile var hotspotOn: Boolean? = null
    @Volatile var hotspotSsid: String? = null
    @Volatile var wifiSsid: String? = null
    @Volatile var lastNetworkChange = 0L

    // The engine and adb.
    @Volatile var engineVersion = 0
    @Volatile var engineUpAt = 0L
    @Volatile var engineEndExpected = false
    @Volatile var usbNoticeShown = false
    @Volatile var engineStart = EngineStart.IDLE
    @Volatile var switchedOff: String? = null
    @Volatile var switchedOffAt = 0L
    @Volatile var lastSwitchedOffNotice = 0L
    @Volatile var wdOnAt = 0L
    val wdFlips: MutableList<Long> = ArrayList()
    @Volatile var lastWdFlipNotice = 0L
    @Volatile var lastOtherAdbNotice = 0L
    /**
     * Queued audio tests; nextTest starts them one at a time and only while testRunning is false.
     */
    val pendingTests = ArrayDeque<JSONObject>()
    @Volatile var testRunning = false
    val wakeTests: MutableMap<String, Long> = ConcurrentHashMap()
    @Volatile var wakeTestResult: String? = null
    /**
     * The elapsed-realtime ms of the last lookForClients pass, used for its one-minute limit.
     */
    private var lastLook = 0L
    private var nsdRegistered = false

    override fun onCreate() {
        super.onCreate()
        // instance is published before any component below is built.
        instance = this
        prefs = Prefs(this)
        account = prefs.account
        reports = AutoReports(this)
        wireless = WirelessAdb(this)
        shizuku = ShizukuEngine(this)
        filters = Filters(this)
        names = ContactNames(this)
        sims = SimRepository(this) { BridgeServiceLambda1(this, 4)() }
        sms = SmsRepository(this, names, sims)
        calls = CallController(this, { mode, number, sim -> bridge.execute(CallSteps(this, mode, number, sim)) }) {
            BridgeServiceLambda1(this, 1)()
        }
        device = DeviceStatus(this)
        findPhone = FindPhone(this) { on -> bridge.execute(OnOffSteps(0, this, on)) }
        client = ClientServer(
            { BridgeServiceLambda1(this, 2)() as String? }, ::refusal, ::notifyCode, ::spendNotifyCode, FileServer(this), this
        )
        client.onMainAddress = BridgeServiceCallback(this, 1)
        // The engine token is made once and kept in prefs, so it survives restarts; the file copy
        // is rewritten on each start.
        val token = prefs.prefs.getString("engine_token", null) ?: randomToken().also {
            prefs.prefs.edit().putString("engine_token", it).apply()
        }
        // The engine started by hand (the copied adb command) reads its token from this file.
        runCatching { File(getExternalFilesDir(null), "engine.token").writeText(token) }
        engine = EngineLink(this, token)
        sms.onMessage = BridgeServiceCallback(this, 0)
        sms.onRemoved = { ids -> bridge.execute(SmsStatusRunnable(ids.map { it.toString() }, this, 0)) }
        sms.onRead = { ids -> bridge.execute(SmsStatusRunnable(ids.map { it.toString() }, this, 1)) }
        sms.onLog = { log(it) }
        // The service becomes foreground before the servers, observers and receivers start.
        startForeground(NOTIFICATION, notification())
        client.start()
        engine.start()
        val resolver = contentResolver
        val main = Handler(Looper.getMainLooper())
        // Registers with notifyForDescendants set to true; a registration that throws is skipped
        // and not added to observers.
        fun watch(uri: Uri, observer: ContentObserver) {
            runCatching { resolver.registerContentObserver(uri, true, observer); observers.add(observer) }
        }
        watch(ContactsContract.Contacts.CONTENT_URI, SettingObserver(main, this, 0))
        watch(Settings.Global.getUriFor("adb_wifi_enabled"), SettingObserver(main, this, 1))
        // Observer kind 2 follows both the adb switch and the developer options switch.
        watch(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), SettingObserver(main, this, 2))
        watch(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), SettingObserver(main, this, 2))
        // All the given actions go into one filter, and every receiver is registered as exported.
        fun receive(receiver: BroadcastReceiver, vararg actions: String) {
            val filter = IntentFilter()
            actions.forEach(filter::addAction)
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
            receivers.add(receiver)
        }
        receive(AppReceiver(1, this), "android.net.wifi.WIFI_AP_STATE_CHANGED")
        receive(AppReceiver(2, device), Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED)
        receive(AppReceiver(3, sms), "app.zenvavan.android.SMS_SENT", "app.zenvavan.android.SMS_DELIVERED")
        // sms.start runs only with READ_SMS. The tick calls it again every round, so a permission
        // granted later is picked up.
        if (granted("android.permission.READ_SMS")) sms.start()
        sims.refresh()
        // The SIM list is read again, and the phones told, when the SIM cards change.
        runCatching { getSystemService(SubscriptionManager::class.java)?.addOnSubscriptionsChangedListener(mainExecutor, sims.listener) }
        calls.resubscribe()
        registerNsd()
        // The first tick comes 5 s after start, then 30 s after each run ends. The ticker only
        // queues the tick, so it runs on the bridge thread in order with the other bridge jobs.
        ticker.scheduleWithFixedDelay({ bridge.execute(ServiceSteps(this, 0)) }, 5, 30, TimeUnit.SECONDS)
        // This start is forced on the adb thread, so it ignores an earlier FAILED state.
        adb.execute(ServiceSteps(this, 1))
        log("Bridge started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PAIR) {
            // A pairing code in ACTION_PAIR goes to PeerSteps on the adb thread; an intent without
            // a code does nothing.
            intent.getStringExtra("code")?.let { adb.execute(PeerSteps(this, it, 0)) }
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // instance is cleared first, so callers see null from here on.
        instance = null
        observers.forEach { contentResolver.unregisterContentObserver(it) }
        receivers.forEach { runCatching { unregisterReceiver(it) } }
        runCatching { getSystemService(SubscriptionManager::class.java)?.removeOnSubscriptionsChangedListener(sims.listener) }
        sms.stop()
        client.stop()
        engine.stop()
        ticker.shutdownNow()
        releaseLocks()
        log("Bridge stopped")
        super.onDestroy()
    }

    private fun randomToken(): String {
        // 24 random bytes encode to a 32-character URL-safe string with no padding or line breaks.
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** Advertises the client port on the LAN for the paired phones to find. */
    private fun registerNsd() {
        // nsdRegistered is set only when registerService does not throw, so a failed registration
        // is tried again on the next lookForClients.
        if (nsdRegistered) return
        val nsd = getSystemService(NsdManager::class.java) ?: return
        val info = NsdServiceInfo().apply {
            serviceName = "Zenvavan " + Build.MODEL
            serviceType = "_zenvavan._tcp"
            // The port is fixed at 47100, and the service name carries the device model.
            port = 47100
        }
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, NsdRegistrationLog()) }
            .onSuccess { nsdRegistered = true }
    }

    private fun notification(): Notification {
        // Creating the channel on every call does no harm, because the system keeps a channel that
        // already exists.
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Example: an unbridged call in "ringing" shows "Call ringing", and a call bridged to a
        // peer named Tablet shows "Call bridged to Tablet".
        val text = when {
            callState != "idle" -> "Call ${if (bridged) "bridged to " + peerName(owner) else callState}"
            peers.isNotEmpty() -> "Connected to " + clientNames()
            else -> "Waiting for a paired phone"
        }
        // " · call audio off" is appended while the engine is not connected.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text + if (engine.connected) "" else " · call audio off")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    fun refreshNotification() {
        // Posting under the same id replaces the notification already shown.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification())
    }

    /** Holds the CPU awake while a paired phone is linked or a call is up. */
    fun updateWakeLock() {
        // The lock is wanted while any client or the "push" slot is connected, or while a call is
        // not idle. A lock that is already held is not acquired twice, and an unheld lock is
        // simply dropped.
        val want = client.connected || client.isConnected("push") || callState != "idle"
        if (want && wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvavan:bridge")
                ?.apply { acquire() }
        } else if (!want) {
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = null
        }
    }

    fun releaseLocks() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    fun granted(permission: String): Boolean = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** The SIM slot a client asked for, or null for the default. */
    fun optSim(message: JSONObject): Int? = if (message.has("sim") && !message.isNull("sim")) message.optInt("sim") else null

    /**
     * A known peer gives its name. A slot with no name or no peer gives the slot string itself,
     * and null gives "nobody".
     */
    fun peerName(slot: String?): String = slot?.let { peers[it]?.name ?: it } ?: "nobody"

    /**
     * Returns null when no peer has a name.
     */
    fun clientNames(): String? = peers.values.mapNotNull { it.name }.takeIf { it.isNotEmpty() }?.joinToString(", ")

    /** What this bridge can do, told to each client in the hello. */
    fun features(): Collection<String> = buildList {
        // Five features are always offered; dual_sim and audio depend on the SIMs and the engine
        // link at the moment of the call.
        add("sms")
        add("calllog")
        add("contacts")
        add("files")
        add("find")
        if (sims.dual) add("dual_sim")
        if (engine.connected) add("audio")
    }

    /**
     * These three run their step at once on the calling thread, not on an executor.
     */
    fun onPeerConnected(slot: String, name: String, isMain: Boolean) = BridgeServiceReconnect(slot, this, name, isMain).run()

    fun onPeerDisconnected(slot: String) = PeerSteps(this, slot, 1).run()

    fun onClientJson(slot: String, msg: JSONObject) = BridgeServiceTask(this, slot, msg, 0).run()

    /** Sends the widget what it shows: the call and the link. */
    fun sendWidget(slot: String) {
        // A failure while reading the device status is swallowed; the call frame has already been
        // sent.
        client.send(slot, callJson(slot))
        runCatching { client.send(slot, device.current()) }
    }

    /** Location is only needed to read Wi-Fi names while a phone is linked; nothing is held here. */
    fun updateGpsGate() {
        refreshNetworkNames(false)
    }

    /** The call as one client sees it: "bridged" tells the owner its audio is bridged here. */
    fun callJson(slot: String): JSONObject = JSONObject()
        .put("t", "call")
        .put("state", callState)
        .put("id", callId ?: JSONObject.NULL)
        .put("direction", direction ?: JSONObject.NULL)
        .put("number", number ?: JSONObject.NULL)
        .put("name", name ?: JSONObject.NULL)
        .put("sim", callSim ?: JSONObject.NULL)
        .put("bridged", bridged && owner == slot)
        .put("held", held)

    /** Sends the call to every main client, each with its own view, after [mutate] has had its say. */
    fun sendCall(mutate: (JSONObject) -> Unit) {
        // The slot list is copied under the client.slots lock and the sends happen outside it. The
        // widget slot also gets the call even though it is not main. Each slot gets its own
        // callJson, so only the owner sees bridged as true. mutate runs after that: sendCall {
        // it.put("state", "ended") } overrides the state for every slot.
        val slots = synchronized(client.slots) { client.slots.keys.filter { isMain(it) || it == "widget" } }
        for (slot in slots) client.send(slot, callJson(slot).also(mutate))
        refreshNotification()
    }

    internal fun sendSecond(entry: SecondCall, removed: Boolean) {
        // Uses the client.send form without a slot. missed is true only for an entry that is
        // removed while still ringing.
        client.send(
            JSONObject().put("t", "call2")
                .put("id", entry.id)
                .put("state", if (removed) "ended" else entry.state)
                .put("number", entry.number ?: JSONObject.NULL)
                .put("name", entry.name ?: JSONObject.NULL)
                .put("sim", entry.sim ?: JSONObject.NULL)
                .put("direction", entry.direction ?: JSONObject.NULL)
                .put("held", entry.held)
                .put("missed", removed && entry.state == "ringing")
        )
    }

    internal fun endSecond(entry: SecondCall) {
        // second is cleared only if it still points to this entry, so ending a stale entry leaves
        // a newer one in place; the ended frame goes out either way.
        if (second === entry) second = null
        sendSecond(entry, true)
    }

    /** Starts the call audio between the engine and the owner. */
    fun startAudio() {
        // The guard returns when audio is already on, there is no engine link or there is no
        // owner. audioOn is set before anything else, so a repeated call returns here.
        if (audioOn || !engine.connected || owner == null) return
        audioOn = true
        synchronized(pairedAudio) {
            pairedAudio.samples = 0; pairedAudio.peak = 0; pairedAudio.soundFrames = 0
        }
        // audioSlot is fixed to the owner at start. stopAudio sends its off frame to audioSlot, so
        // that slot still gets it if owner changes meanwhile.
        client.audioSlot = owner!!
        // A low-latency Wi-Fi lock is taken for the audio and released in stopAudio.
        if (wifiLock == null) {
            wifiLock = getSystemService(WifiManager::class.java)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "zenvavan:audio")
                ?.apply { acquire() }
        }
        audioStartInfo = JSONObject().put("at", System.currentTimeMillis()).put("slot", owner)
        // The engine gets the capture and inject methods from prefs, each 0 by default, and mutes
        // the mic unless mute_mic is false.
        engine.send(JSONObject().put("t", "audio").put("on", true)
            .put("capture", prefs.prefs.getInt("capture_method", 0))
            .put("inject", prefs.prefs.getInt("inject_method", 0))
            .put("mute_mic", prefs.prefs.getBoolean("mute_mic", true)))
        client.send(owner!!, JSONObject().put("t", "audio").put("on", true))
        log("Call audio on for ${peerName(owner)}")
    }

    fun stopAudio() {
        if (!audioOn) return
        audioOn = false
        engine.send(JSONObject().put("t", "audio").put("on", false))
        client.send(client.audioSlot, JSONObject().put("t", "audio").put("on", false))
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
        // Example: 48000 samples log as "3 s".
        val heard = synchronized(pairedAudio) { "${pairedAudio.samples / 16000} s, peak ${pairedAudio.peak}" }
        log("Call audio off ($heard)")
    }

    /** Audio only runs while the call is bridged to its owner. */
    fun dropUnbridgedAudio() {
        // Audio stops when the call is unbridged, idle or ended; with audio already off this does
        // nothing.
        if (audioOn && (!bridged || callState == "idle" || callState == "ended")) stopAudio()
    }

    fun sendCompanionDtmf(digits: String) = PeerSteps(this, digits, 5).run()

    fun sendBatches(slot: String, type: String, field: String, items: List<Any>, maxItems: Int) {
        val batches = Batches(slot, type, field, maxItems)
        batches.total = items.size
        items.forEach(batches::add)
        // An empty list still sends one frame, with an empty array, more false and total 0. Every
        // earlier frame carries more true.
        batches.flush(false)
    }

    fun syncContacts(slot: String) = PeerSteps(this, slot, 6).run()

    /** A frame that every main client gets. */
    fun routed(frame: JSONObject) {
        // The frame is turned into text once and the same text goes to each main slot.
        val text = frame.toString()
        val slots = synchronized(client.slots) { client.slots.keys.filter { isMain(it) } }
        for (slot in slots) client.sendText(slot, text)
    }

    /** A status from this phone for the clients, under its own type. */
    fun route(status: JSONObject) = routed(JSONObject().put("t", "status").put("status", status))

    fun signal(what: String) = routed(JSONObject().put("t", "signal").put("what", what))

    /** Tells the clients that a batch of routed frames is complete. */
    fun flightDeck(arg: Any?) = routed(JSONObject().put("t", "flush").put("arg", arg ?: JSONObject.NULL))

    fun sendBridge(kind: String, payload: Any?) {
        // A JSONObject payload is used as it is and gets kind put into it. A Map is copied into a
        // new object, and anything else becomes an empty object: sendBridge("x", null) sends
        // {"kind":"x"}.
        val message = if (payload is JSONObject) payload else JSONObject((payload as? Map<*, *>) ?: emptyMap<String, Any?>())
        routed(message.put("kind", kind))
    }

    /** Wakes the iPhone if it hasn't acknowledged [id] a few seconds from now. */
    fun wakeIfUnheard(kind: String, id: String) {
        // The check is skipped only when no ios peer is known and no matching push token is
        // stored; either one is enough to schedule it. Calls are checked after 1.5 s and other
        // kinds after 4 s.
        val token = prefs.prefs.getString(if (kind == "sms") "alert_token" else "voip_token", null)
        if (peers.values.none { it.ios } && token == null) return
        ticker.schedule(DelayedChecks(this, kind, id, 0), if (kind == "call") 1500 else 4000, TimeUnit.MILLISECONDS)
    }

    /** Asks the push relay to wake the iPhone about a call, a text or a test. */
    fun wakeIPhone(kind: String, id: String, why: String) {
        // "sms" uses alert_token; "call" and "test" use voip_token.
        val token = if (kind == "sms") prefs.prefs.getString("alert_token", null) else prefs.prefs.getString("voip_token", null)
        // Without a token, or with a signed-out account, nothing is sent; for "test" the reason is
        // stored in wakeTestResult for the screens.
        if (token == null) {
            log("${kind.replaceFirstChar { it.uppercase() }} ${id.takeLast(5)}: no push token from the iPhone")
            if (kind == "test") wakeTestResult = getString(R.string.wake_test_failed, "no_token")
            return
        }
        if (!account.signedIn) {
            if (kind == "test") wakeTestResult = getString(R.string.wake_test_failed, "signed_out")
            return
        }
        val target = token to if (kind == "sms") "alert" else "voip"
        // For a call, the alert shows the caller's name, else the number, else "Call".
        val alert = when (kind) {
            "call" -> name ?: number ?: "Call"
            "sms" -> "New text"
            else -> "Test"
        }
        val body = if (kind == "sms") {
            // The notification extension fetches the one text with a code that works once.
            val code = randomToken()
            notifyCodes[code] = NotifyCode(System.currentTimeMillis() + 120_000, id)
            JSONObject().put("kid", Secure.pushTag(code.toByteArray())).put("code", code).toString()
        } else null
        // The names of the ios peers; peers without a name are left out.
        val devices = peers.values.filter { it.ios }.mapNotNull { it.name }
        io.execute(
            IPhoneWakePush(
                kind == "call", this, kind.replaceFirstChar { it.uppercase() }, id, target, kind, alert,
                kind != "test", body, devices, Build.MODEL, why, System.currentTimeMillis()
            )
        )
    }

    /**
     * True only while the call this wake was for is still ringing.
     */
    fun wakeIPhoneStillRinging(callId: String): Boolean = callState == "ringing" && this.callId == callId

    /** The code for a notify channel's key id, while it is unspent and fresh. */
    private fun notifyCode(kid: String): String? {
        // Expired codes are pruned on each lookup, then the code whose pushTag equals kid is
        // returned. The code stays stored until it is spent.
        val now = System.currentTimeMillis()
        notifyCodes.values.removeAll { it.expires < now }
        return notifyCodes.keys.firstOrNull { Secure.pushTag(it.toByteArray()) == kid }
    }

    private fun spendNotifyCode(code: String): Boolean {
        // Removal comes before the expiry check, so a code works once at most, and a late code is
        // removed and fails.
        val entry = notifyCodes.remove(code) ?: return false
        if (entry.expires < System.currentTimeMillis()) return false
        // The grant names the text this code was made for.
        notifyGrant = entry.textId
        return true
    }

    fun refuse(slot: String, text: String) {
        client.send(slot, JSONObject().put("t", "error").put("code", "refused").put("msg", text))
        log("Refused for ${peerName(slot)}: $text")
    }

    /** Why a client may not link now: signed out or no active plan. Code and message, or null. */
    fun refusal(): Pair<String, String>? = when {
        // EXPIRED gives the "subscription" refusal; any other state that is not ACTIVE gives
        // "license".
        account.licenseState == License.State.EXPIRED -> "subscription" to "The subscription on this phone has ended"
        account.licenseState != License.State.ACTIVE -> "license" to "Zenvavan on this phone has no active license"
        else -> null
    }

    fun nextTest() {
        // Nothing starts while testRunning is set; the next test is taken from the front of
        // pendingTests.
        if (testRunning) return
        val test = pendingTests.removeFirstOrNull() ?: return
        testRunning = true
        engine.send(JSONObject().put("t", "diag").put("test", test.optString("t"))
            .put("method", test.optInt("method")).put("ms", test.optInt("ms")))
    }

    fun runTest(kind: String, methods: List<Int>, ms: Int) = CallSteps(this, kind, methods, ms).run()

    /** Starts the engine: through Shizuku when it is ready, else over Wireless debugging. */
    fun launchEngine(): Boolean {
        // engineStart is STARTING during the attempt, IDLE after a success and FAILED after a
        // failure. autoStartEngine then refuses further unforced starts until one succeeds.
        engineStart = EngineStart.STARTING
        val started = if (shizuku.state() == ShizukuEngine.State.READY) shizuku.start() else connectAdb()
        engineStart = if (started) EngineStart.IDLE else EngineStart.FAILED
        return started
    }

    fun autoStartEngine(force: Boolean) {
        // A start is skipped while the engine is connected or already starting, and when neither
        // start path is available.
        if (engine.connected || engineStart == EngineStart.STARTING) return
        if (!force && engineStart == EngineStart.FAILED) return
        if (shizuku.state() != ShizukuEngine.State.READY && !wireless.paired) return
        launchEngine()
    }

    /** An engine older than this app is told to shut down and started again. */
    fun replaceOutdatedEngine(): Boolean {
        // Example: with EngineClient.VERSION 5, an engine reporting 4 is replaced, while one
        // reporting 5 or more is kept.
        if (engineVersion >= EngineClient.VERSION) return false
        log("Engine version $engineVersion is outdated; replacing it")
        // The coming disconnect is marked as expected before the engine is told to shut down.
        engineEndExpected = true
        engine.send("shutdown")
        // A forced start is queued on the adb thread two seconds later, and that step waits
        // another second before starting.
        ticker.schedule({ adb.execute(ServiceSteps(this, 9)) }, 2, TimeUnit.SECONDS)
        return true
    }

    /**
     * The report carries the switches plus the detail, and passes 3,600,000 ms, one hour, to
     * reports.report.
     */
    fun reportEngineIssue(kind: String, detail: String) =
        reports.report(kind, switches().put("detail", detail), detail, 3_600_000L)

    /** Connects to this phone's adb over Wireless debugging and launches the engine from it. */
    fun connectAdb(): Boolean = runCatching { wireless.launchEngine() }
        .onFailure { log("Engine start over Wireless debugging failed: ${it.message}") }
        .getOrDefault(false)

    /** Checks the plan now and then; with none, paired phones are told why they can't link. */
    fun checkSubscription() {
        // refusal is checked right away, so it reads the licence state stored at that moment. The
        // refresh queued on io may not have changed it yet.
        if (!account.signedIn) return
        io.execute(ServiceSteps(this, 7))
        refusal()?.let { (code, text) ->
            if (client.connected) client.disconnectAll(JSONObject().put("t", "error").put("code", code).put("msg", text))
        }
    }

    /** Tells once per engine run that USB debugging must stay on. */
    fun checkUsbNotice() {
        // usbNoticeShown is only ever set here, so the notice is logged once per service life.
        if (usbNoticeShown || !engine.connected || wireless.usbDebuggingOn) return
        usbNoticeShown = true
        log("USB debugging is off: call audio stops at the next network change")
    }

    /** Pings the push relay so the connection to it is ready for a call. */
    fun warmConnection() {
        // Needs a signed-in account and a stored voip_token; the ping runs on io as ServiceSteps
        // kind 8.
        if (account.signedIn && prefs.prefs.getString("voip_token", null) != null) io.execute(ServiceSteps(this, 8))
    }

    /** Knocks on the addresses where paired phones were seen, so they find this bridge again quickly. */
    fun lookForClients(force: Boolean) {
        // Unforced passes run at most once a minute. lastLook is stamped even when the pass then
        // stops because a client is connected. A forced pass always reaches registerNsd, which
        // does nothing once registered.
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastLook < 60_000) return
        lastLook = now
        if (!force && client.connected) return
        registerNsd()
    }

    /** Reads the hotspot's and the Wi-Fi's names; tells the clients when they changed. */
    fun refreshNetworkNames(force: Boolean) {
        val wifi = getSystemService(WifiManager::class.java)
        // The quotes around the SSID are stripped, and an empty name or "<unknown ssid>" counts as
        // none.
        val ssid = runCatching { wifi?.connectionInfo?.ssid?.trim('"')?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" } }.getOrNull()
        if (force || ssid != wifiSsid) {
            wifiSsid = ssid
            // The hotspot and Wi-Fi names are deduplicated, so a hotspot and a Wi-Fi network both
            // named Home send one name.
            routed(JSONObject().put("t", "networks").put("networks", JSONArray(listOfNotNull(hotspotSsid, wifiSsid).toSet().toList())))
        }
    }

    /** The debugging and network switches, for reports. */
    fun switches(): JSONObject = JSONObject()
        .put("developer_options", wireless.developerOptionsOn)
        .put("usb_debugging", wireless.usbDebuggingOn)
        .put("wireless_debugging", wireless.wirelessDebuggingOn)
        .put("wifi", wireless.onWifi)
        .apply { (hotspotOn ?: hotspotInterfaceUp())?.let { put("hotspot", it) } }

    fun taskFailed(task: String, e: Throwable) = Companion.taskFailed(task, e)


    /**
     * ios is true only when platform is "ios". background may change after construction, while the
     * other fields are fixed.
     */
    class Peer(val name: String?, val platform: String?, val features: Set<String>?) {
        @Volatile
        var background = false

        val ios: Boolean get() = platform == "ios"
    }

    /**
     * expires is in wall-clock ms; textId is the text that spending the code grants.
     */
    internal class NotifyCode(val expires: Long, val textId: String)

    /**
     * The fixed fields are copied from the telecom call when syncCalls first sees it; state,
     * answered, held and by change afterwards.
     */
    internal class SecondCall(
        val call: Call?,
        val id: String,
        val number: String?,
        val name: String?,
        val sim: Int?,
        val direction: String?,
    ) {
        /**
         * "new" is not a state that syncCalls maps to, so the first update for a new entry is
         * always sent.
         */
        var state = "new"
        var answered = false
        var held = false
        var by: String? = null
    }

    /** Sends items to one client in JSON batches of at most [maxItems] items and about 48 KB each. */
    inner class Batches(val slot: String, val type: String?, val field: String?, val maxItems: Int) {
        /**
         * Holds the comma-joined items of the batch being built.
         */
        val chunk = StringBuilder()
        var total = 0
        var count = 0
        var bytes = 0

        fun add(item: Any) {
            // JSON objects, arrays, numbers and booleans are written raw; anything else is written
            // as a quoted JSON string.
            val text = if (item is JSONObject || item is JSONArray || item is Number || item is Boolean) {
                item.toString()
            } else {
                JSONObject.quote(item.toString())
            }
            // The size counts the UTF-8 bytes plus one for the comma.
            val size = text.toByteArray(Charsets.UTF_8).size + 1
            // A batch is flushed before an item that would pass 48000 bytes or reach maxItems. The
            // first item of a batch is always taken, so an item over 48000 bytes gets a frame of
            // its own. Example: with maxItems 2, items a, b and c go out as [a,b] with more true,
            // then [c] with more false.
            if (count > 0 && (bytes + size > 48000 || count >= maxItems)) {
                flush(true)
            }
            if (count > 0) {
                chunk.append(',')
            }
            chunk.append(text)
            count++
            bytes += size
        }

        fun flush(more: Boolean) {
            // type and field are quoted as JSON strings, and field becomes the array's key in the
            // frame.
            val quotedType = JSONObject.quote(type)
            val quotedField = JSONObject.quote(field)
            client.sendText(
                slot,
                "{\"t\":$quotedType,$quotedField:[$chunk],\"more\":$more,\"total\":$total}",
                true
            )
            // The counters reset after each frame, while total keeps the whole list size for every
            // frame.
            chunk.setLength(0)
            count = 0
            bytes = 0
        }
    }

    enum class StartFailure { NONE, UNREACHABLE, NOT_LINKED }

    enum class EngineStart { IDLE, STARTING, FAILED }

    companion object {
        const val ACTION_PAIR = "app.zenvavan.android.PAIR"
        private const val CHANNEL = "bridge"
        private const val NOTIFICATION = 1

        /** The running service, or null when it isn't running. */
        @Volatile
        @JvmStatic
        var instance: BridgeService? = null

        /** The bridge's log for the screens and diagnostics, oldest first. */
        @JvmField
        val LOG = ArrayList<String>()

        /** The latest audio-method test results. */
        @JvmField
        val DIAG = ArrayDeque<JSONObject>()

        /** Codes such as *#06# or *100# that the phone runs itself. */
        @JvmField
        val USSD = Regex("[*#][0-9*#]*#")

        /**
         * SimpleDateFormat is not thread-safe, so log formats under its lock.
         */
        private val TIME = SimpleDateFormat("HH:mm:ss", Locale.US)

        @JvmStatic
        fun log(text: String) {
            Log.i("Bridge", text)
            // At most 300 lines are kept; the oldest drop from the front.
            synchronized(LOG) {
                LOG.add(synchronized(TIME) { TIME.format(Date()) } + " " + text)
                while (LOG.size > 300) LOG.removeAt(0)
            }
        }

        @JvmStatic
        fun onOff(on: Boolean): String = if (on) "on" else "off"

        /** A number with all but its last three digits hidden, for the log. */
        @JvmStatic
        fun masked(number: String?): String {
            // Example: "12345678" becomes "*****678", "123" stays as it is, and null or empty
            // gives "unknown".
            if (number.isNullOrEmpty()) return "unknown"
            return if (number.length <= 3) number else "*".repeat(number.length - 3) + number.takeLast(3)
        }

        /** Whether a hotspot interface is up; null when the interfaces can't be read. */
        @JvmStatic
        fun hotspotInterfaceUp(): Boolean? = runCatching {
            // True when any interface that is up has a name starting with ap, swlan or softap; any
            // exception while reading the interfaces gives null.
            NetworkInterface.getNetworkInterfaces().toList().any { iface ->
                iface.isUp && listOf("ap", "swlan", "softap").any { iface.name.startsWith(it) }
            }
        }.getOrNull()

        fun taskFailed(task: String, e: Throwable) {
            // Writes to the system log with the stack trace and to the bridge log with the
            // exception class and message.
            Log.w("Bridge", "$task failed", e)
            log("$task failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}

/*
 * Holds the client's shared state in one object and turns frames from the bridge phone into
 * changes to that state. onMessage dispatches each frame by its "t" field. Sync batches are parsed
 * here and handed to ClientSync through store.post, call frames go to onCall, which drives the
 * single telecom ClientConnection, and "call2" frames track a second call that is shown only as a
 * notification. The user's actions (answer, dial, hangup, reject) send commands over link and
 * update the connection directly. Every change ends in changed(), which runs the listeners on the
 * main thread. init must run before anything else, because app, prefs and store are lateinit.
 */
package app.zenvavan.android.client

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import android.widget.Toast

import app.zenvavan.android.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Shared state of the client side: the connection and what the screen shows. */
object Client {
    /**
     * Application context, set only by init; reading app, prefs or store before init throws, which
     * is why saveLog checks isInitialized first.
     */
    lateinit var app: Context
    lateinit var prefs: ClientPrefs
    lateinit var store: ClientStore

    /** Link to the bridge; it counts as connected once it has a writer. */
    @JvmField
    @Volatile
    var link: ClientLink? = null

    /** Conversation open on screen. */
    @Volatile
    var openConversation: String? = null

    @Volatile
    var inForeground = false

    /** Recent log lines, oldest first. */
    internal val lines = ArrayDeque<String>()

    /** The log lines are also kept in a file, so they outlive the process. */
    private val format = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    /**
     * Lazy, so filesDir is reached only after init has set app; init reads the file back and
     * saveLog rewrites it whole.
     */
    private val logFile by lazy { File(app.filesDir, "client-log.txt") }
    /**
     * One worker thread runs the writes in the order they were submitted, so the newest snapshot
     * is the one left on disk.
     */
    private val logWriter = Executors.newSingleThreadExecutor { Thread(it, "client-log") }
    /**
     * The lines are joined on the calling thread, so the write task holds its own snapshot; a
     * failed write is swallowed by runCatching.
     */
    fun saveLog() {
        if (!::app.isInitialized) return
        val text = lines.joinToString("\n")
        logWriter.execute { runCatching { logFile.writeText(text) } }
    }

    /** Why the bridge refuses service, if it does. */
    var refused: String? = null

    /**
     * Why the link can't be made, as a string id: the bridge didn't take the pairing key, or one of
     * the phones needs an update. The screen shows it through refused (ClientTask 4 and 5).
     */
    var status: Int? = null
        set(value) {
            field = value
            when (value) {
                R.string.client_key_missing -> ClientTask(4).run()
                R.string.client_status_needs_update -> ClientTask(5).run()
            }
        }

    /** Error codes after which the bridge refuses service. */
    private val REFUSALS = setOf("subscription", "license", "replaced", "auth")

    /** Connection states in which a call is kept while the link is lost. */
    val KEEP_ON_LOSS = setOf(Connection.STATE_ACTIVE, Connection.STATE_HOLDING, Connection.STATE_DIALING)

    /** Battery of the bridge phone and whether it charges. */
    var battery: Int? = null

    /** Signal of each SIM of the bridge phone. */
    data class SimSignal(val slot: Int, val signal: Int, val carrier: String, val network: String)

    /**
     * Rebuilt from each "device" frame; empty when that frame had no sims array.
     */
    var simSignals: List<SimSignal> = emptyList()
    var charging = false
    /** Signal of the bridge phone; null when unknown. */
    var signal: Int? = null
    /** Carrier and network of the bridge phone. */
    var carrier: String? = null
    var network: String? = null

    /** Set while a change notice is posted and not yet delivered. */
    var pending = false
    /**
     * Main-thread handler shared by changed(), hangup's delayed end, and the giveUp and lost-link
     * timers.
     */
    val main = Handler(Looper.getMainLooper())

    /**
     * Coalesces notices: however many calls come before the main looper runs the posted block, the
     * listeners run once. pending is cleared before they run, so a change they cause posts a fresh
     * notice.
     */
    @JvmStatic
    fun changed() {
        if (pending) return
        pending = true
        main.post {
            pending = false
            listeners.forEach { it() }
            if (!prefs.paired) PhoneKey.save(app, "")
            else {
                // connected is read here on the main thread and handed to the store task as a
                // value, so the widget gets the state as of this notice.
                val linked = connected
                store.post { ClientWidget.refresh(linked) }
            }
        }
    }

    /** One-off notice for the screen. */
    @Volatile
    var notice: String? = null

    /**
     * The single telecom connection; dial and the ringing branch of onCall refuse a new call while
     * it is set.
     */
    @JvmField
    var connection: ClientConnection? = null
    @JvmField
    var service: ClientService? = null
    /**
     * Bridge id of the call the connection carries; hangup sends it, and onCall matches active and
     * ended frames against it.
     */
    @JvmField
    var callId: String? = null
    var callNumber = ""
    @JvmField
    var callName = ""
    var callSim: Int? = null
    /** Uptime at which the current call became active; 0 before that. */
    var activeSince = 0L
    /**
     * Mirrors the bridge's held flag; onCall moves the connection to hold or back to active to
     * match it.
     */
    var callHeld = false

    /** Second call on the bridge phone. */
    data class SecondCall(val id: String, val number: String, val name: String, val sim: Int?,
                          val state: String, val held: Boolean)

    /**
     * Set only by a ringing call2 frame while a connection exists; it gets a notification, not a
     * telecom connection of its own.
     */
    var second: SecondCall? = null

    /** Clears the second call, its tone and its notification. */
    fun dropSecond() {
        if (second == null) return
        second = null
        // This is the same id the second-call notification is posted under in onMessage.
        app.getSystemService(NotificationManager::class.java)!!.cancel(42)
        PhoneKey.tone?.let { it.stopTone(); it.release() }
        PhoneKey.tone = null
    }
    var engine = false

    /** SIMs of the bridge phone. */
    data class Sim(val slot: Int, val name: String, val carrier: String, val number: String)

    var sims: List<Sim> = emptyList()

    /** Set while a call waits for the lost link to come back. */
    var reconnecting = false

    /** Runs a minute after the link was lost during a call: the call is left to the bridge phone. */
    val giveUp = object : Runnable {
        override fun run() {
            // If the flag was cleared before the minute ran out, the runnable does nothing.
            if (!reconnecting) return
            reconnecting = false
            log("call left to the bridge phone: no link for a minute")
            // Ending with ERROR and the text "link lost" closes the telecom side only; no command
            // goes over the link here.
            connection?.end(DisconnectCause(DisconnectCause.ERROR, "link lost"))
            val ctx = app
            PhoneKey.createChannels(ctx)
            val text = ctx.getString(R.string.client_call_left_text)
            // Notification 43 on the client_missed channel; the title names the peer, or the
            // default name when none is set.
            ctx.getSystemService(NotificationManager::class.java)!!.notify(
                43,
                Notification.Builder(ctx, "client_missed")
                    .setSmallIcon(R.drawable.ic_notification_call)
                    .setContentTitle(ctx.getString(R.string.client_call_left_title,
                        prefs.peer ?: ctx.getString(R.string.client_peer_default)))
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).build())
        }
    }

    /** Called on the main thread after each change. */
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    /** Name or number of a waiting call, if the bridge phone reported one. */
    var waiting: String? = null

    val connected: Boolean get() = link?.writer != null

    /** Runs once; later calls return at once. */
    fun init(context: Context) {
        // The guard is on app, so a later call with another context keeps the first application
        // context and the existing prefs and store.
        if (::app.isInitialized) return
        app = context.applicationContext
        prefs = ClientPrefs(app)
        store = ClientStore(app)
        // Lines saved earlier go before the ones already logged, and are read before init logs
        // anything, since each line queues a rewrite of the file.
        synchronized(this) {
            val last = runCatching { logFile.readLines() }.getOrDefault(emptyList())
            // Only as many saved lines are taken as fit under KEEP. Example: 12 lines logged
            // before init and 400 in the file gives takeLast(288), so the deque holds exactly 300;
            // with 300 or more already logged, nothing is added.
            lines.addAll(0, last.takeLast(KEEP - lines.size.coerceAtMost(KEEP)))
        }
        // Self-managed account under the handle "zenvavan"; dial and the ringing branch build the
        // same handle, so telecom ties their calls to this account and ClientConnectionService.
        val account = PhoneAccount.builder(
            PhoneAccountHandle(ComponentName(app, ClientConnectionService::class.java), "zenvavan"),
            app.getString(R.string.app_name))
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_TEL)).build()
        runCatching {
            // A failure to register is logged, and init carries on.
            app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(account)
        }.exceptionOrNull()?.let { e ->
            log("phone account not registered: ${e.message}")
        }
    }

    /**
     * Adds a timestamped line under the object's lock, drops the oldest lines beyond KEEP, and
     * queues a rewrite of the file after every line.
     */
    fun log(message: String) = synchronized(this) {
        Log.i("ZenvavanClient", message)
        lines.addLast("${format.format(Date())} $message")
        while (lines.size > KEEP) lines.removeFirst()
        saveLog()
    }

    /** optString gives the text "null" for a JSON null; that reads as empty here. */
    fun text(key: String, msg: JSONObject): String = msg.optString(key).takeIf { it != "null" }.orEmpty()

    fun answer() {
        val conn = connection ?: return
        // Only a ringing call can be answered.
        if (conn.state != Connection.STATE_RINGING) return
        // Ringing stops and notification 41 is cancelled before the bridge is told; the connection
        // then becomes active locally without waiting for an active frame from the bridge.
        conn.stopRinging()
        app.getSystemService(NotificationManager::class.java)!!.cancel(41)
        link?.send("answer")
        conn.setActive()
        log("answered")
        service?.setInCall(true)
        changed()
    }

    /** Answers the ringing second call on the bridge phone. */
    fun answerSecond() {
        val call = second ?: return
        if (call.state != "ringing") return
        // The id tells the bridge which call to answer. second keeps its ringing state here; it
        // changes when a call2 frame for this id arrives, and that frame also notifies the
        // listeners.
        link?.send("answer", "id" to call.id)
        app.getSystemService(NotificationManager::class.java)!!.cancel(42)
        PhoneKey.tone?.let { it.stopTone(); it.release() }
        PhoneKey.tone = null
        log("second call answered")
    }

    /** Places an outgoing call through the bridge; false when no call can be placed now. */
    fun dial(number: String, callSim: Int?): Boolean {
        // Refuses while a connection exists or the link has no writer; in both cases the caller
        // gets false and no field is reset.
        if (connection != null || !connected) return false
        // Call fields are reset for the new call; callName stays empty until a dialing frame
        // brings one.
        callNumber = number; callName = ""; this.callSim = callSim; activeSince = 0
        val ctx = app
        try {
            val tm = ctx.getSystemService(TelecomManager::class.java)!!
            val account = PhoneAccountHandle(ComponentName(ctx, ClientConnectionService::class.java), "zenvavan")
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply {
                    // The chosen slot rides in the outgoing extras; -1 when none was chosen.
                    putInt("app.zenvavan.android.SIM", callSim ?: -1)
                })
            }
            tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras)
        } catch (e: Exception) {
            log("placeCall failed: ${e.javaClass.simpleName}")
            return false
        }
        return true
    }

    /**
     * The SIM a call goes out on: [sim] while the bridge still has it, else the first one, as the
     * SIM selector shows it; null with a single SIM.
     */
    fun slot(sim: Int?): Int? =
        sim?.takeIf { s -> sims.any { it.slot == s } } ?: sims.firstOrNull()?.slot.takeIf { sims.size > 1 }

    /** Dials from the screens: on the SIM shown for [sim], with a toast when no call can be placed. */
    fun dial(context: Context, number: String, sim: Int?) {
        if (!dial(number, slot(sim))) Toast.makeText(context, R.string.client_dial_failed, Toast.LENGTH_SHORT).show()
    }

    fun hangup() {
        val conn = connection ?: return
        // The id is captured now so that the delayed end below can tell whether the connection
        // still carries this call.
        val id = callId
        link?.send("hangup", "id" to id)
        log("hung up")
        // With an active second call, the connection is closed later, and only if it still carries this call.
        val state = second?.state
        // Example: the second call is active and hangup is pressed. If the bridge's ended frame
        // for this id arrives within 5 s, onCall moves the connection onto the second call and
        // changes callId, so the delayed check finds a different id and keeps the call. Otherwise
        // the connection ends after 5 s.
        if (state != null && state != "ringing" && connected)
            main.postDelayed({
                if (connection === conn && callId == id) conn.end(DisconnectCause(DisconnectCause.LOCAL))
            }, 5000)
        else conn.end(DisconnectCause(DisconnectCause.LOCAL))
    }

    fun reject() {
        val conn = connection ?: return
        // reject carries no id, unlike hangup and rejectSecond.
        link?.send("reject")
        log("declined")
        conn.end(DisconnectCause(DisconnectCause.REJECTED))
    }

    fun rejectSecond() {
        val call = second ?: return
        link?.send("reject", "id" to call.id)
        log("second call declined")
        dropSecond()
        changed()
    }

    /** Runs on the main thread after a session ends (ClientTask's link-lost branch). */
    fun onClosed() = ClientTask(0).run()

    /** A call frame from the bridge. */
    fun onCall(msg: JSONObject) {
        val state = msg.optString("state")
        val id = msg.optString("id")
        // short is the last five characters of the id and appears only in log lines.
        val short = id.takeLast(5)
        when (state) {
            "active" -> {
                val conn = connection ?: return
                // An active frame without the bridged flag means the call was answered on the
                // bridge phone itself. This device then drops out with ANSWERED_ELSEWHERE, and no
                // notice is sent.
                if (!msg.optBoolean("bridged")) {
                    log("call $short answered on the bridge phone")
                    conn.end(DisconnectCause(DisconnectCause.ANSWERED_ELSEWHERE))
                    return
                }
                // Only the first active frame sets the start time, so later frames for hold or
                // resume keep the timer running.
                if (activeSince == 0L) activeSince = SystemClock.elapsedRealtime()
                if (id.isNotEmpty()) callId = id
                // setActive is called only when the connection is neither active nor held; the
                // held flag below then decides between the two.
                if (conn.state != Connection.STATE_ACTIVE && conn.state != Connection.STATE_HOLDING) conn.setActive()
                callHeld = msg.optBoolean("held")
                if (callHeld && conn.state == Connection.STATE_ACTIVE) conn.setOnHold()
                else if (!callHeld && conn.state == Connection.STATE_HOLDING) conn.setActive()
            }
            "ringing" -> {
                // Only a new incoming call; while another call is up it stays on the bridge phone.
                if (msg.optString("direction") != "in" || id == callId) return
                // log returns Unit, so this line returns from onCall after logging and skips
                // changed.
                if (connection != null) return log("ring $short while a call is up: left to the bridge phone")
                callId = id
                callNumber = text("number", msg); callName = text("name", msg)
                // null when the key is absent, so a frame without sim is not read as slot 0.
                callSim = if (msg.has("sim")) msg.optInt("sim") else null
                activeSince = 0
                // The bridge gets its ack before telecom is asked to show the ring.
                link?.send("ack", "id" to id)
                log("ring $short")
                val ctx = app
                try {
                    ctx.getSystemService(TelecomManager::class.java)!!.addNewIncomingCall(
                        PhoneAccountHandle(ComponentName(ctx, ClientConnectionService::class.java), "zenvavan"),
                        Bundle().apply {
                            // An empty number still needs an address.
                            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_TEL, callNumber.ifEmpty { "0" }, null))
                        })
                } catch (e: Exception) {
                    log("addNewIncomingCall failed: ${e.javaClass.simpleName}")
                }
            }
            "dialing" -> {
                // Only an outgoing call started by dial has a connection at this point; without
                // one, the frame is dropped and changed is not called.
                if (connection == null) return
                callId = id
                // An empty name keeps whatever callName already holds.
                text("name", msg).takeIf { it.isNotEmpty() }?.let { callName = it }
                connection?.let { if (it.state != Connection.STATE_ACTIVE) it.setActive() }
            }
            "ended", "idle" -> {
                val conn = connection
                val call = second
                // The first call ended while a second one is up: the connection goes on with the second.
                if (conn != null && state == "ended" && callId == id && call != null && call.state != "ringing") {
                    log("call $short ended; the other call goes on")
                    callId = call.id; callNumber = call.number; callName = call.name; callSim = call.sim
                    callHeld = call.held
                    // The timer restarts at the swap instead of taking over the time at which the
                    // second call began.
                    activeSince = SystemClock.elapsedRealtime()
                    dropSecond()
                    // The connection is re-addressed to the other caller, using the same
                    // empty-number fallback as the ring path.
                    conn.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, callNumber.ifEmpty { "0" }, null),
                        TelecomManager.PRESENTATION_ALLOWED)
                    conn.setCallerDisplayName(callName, TelecomManager.PRESENTATION_ALLOWED)
                    if (callHeld && conn.state == Connection.STATE_ACTIVE) conn.setOnHold()
                    else if (!callHeld && conn.state == Connection.STATE_HOLDING) conn.setActive()
                    changed()
                    return
                }
                // Example: ended for id A while callId is A ends the connection; ended for B while
                // callId is A is ignored. idle ends it whatever the id, and so does any ended
                // frame while callId is still null.
                if (conn != null && (callId == null || callId == id || state == "idle")) {
                    val missed = msg.optBoolean("missed")
                    log("call $short ended" + if (missed) " (missed)" else "")
                    // The missed alert goes out only for incoming connections; an unanswered
                    // outgoing call just ends.
                    if (missed && conn.incoming) {
                        PhoneKey.missed(app, callName.ifEmpty { callNumber })
                    }
                    conn.end(DisconnectCause(if (missed) DisconnectCause.MISSED else DisconnectCause.REMOTE))
                } else if (conn == null && state == "ended" && msg.optBoolean("missed") && msg.optString("direction") == "in") {
                    // An incoming call that never reached this device.
                    PhoneKey.missed(app, text("name", msg).ifEmpty { text("number", msg) })
                }
                // idle clears the waiting-call name even when there was no connection.
                if (state == "idle") waiting = null
            }
        }
        // Branches that returned early above skip this notice.
        changed()
    }

    /**
     * getJSONObject throws JSONException when an array item is not an object; it is not caught
     * here and reaches the caller.
     */
    @Throws(JSONException::class)
    fun onMessage(msg: JSONObject) {
        // Dispatches on the frame type in "t"; unknown types do nothing. Sync batches are parsed
        // here, and only the finished lists go to ClientSync through store.post.
        when (msg.optString("t")) {
            "sms_ids" -> {
                // A missing ids array becomes empty, so the reply is still passed on with its more
                // flag.
                val ids = msg.optJSONArray("ids") ?: JSONArray()
                val more = msg.optBoolean("more")
                store.post { ClientSync.reconcile(ids, more) }
            }
            "calllog_batch" -> {
                val calls = msg.optJSONArray("calls") ?: JSONArray()
                val list = (0 until calls.length()).map { i ->
                    calls.getJSONObject(i).run {
                        // name becomes null when it is empty or "null"; sim is null when the key
                        // is absent.
                        CallEntry(optString("number"),
                            optString("name").takeIf { it.isNotEmpty() && it != "null" },
                            optLong("time"), optInt("duration"), optString("type"),
                            if (has("sim")) optInt("sim") else null)
                    }
                }
                val more = msg.optBoolean("more")
                store.post { ClientSync.saveCalls(list, more) }
            }
            "filters" -> store.post { ClientSync.saveFilters(msg) }
            "contacts_batch" -> {
                val contacts = msg.optJSONArray("contacts") ?: JSONArray()
                val list = (0 until contacts.length()).map { i ->
                    val contact = contacts.getJSONObject(i)
                    val numbers = contact.optJSONArray("numbers") ?: JSONArray()
                    val name = contact.optString("name")
                    val pairs = (0 until numbers.length()).map { j ->
                        numbers.getJSONObject(j).run { optString("number") to optString("label") }
                    }
                    // An empty or "null" contact id becomes null.
                    Contact(name, pairs, contact.optString("id").takeIf { it.isNotEmpty() && it != "null" })
                }
                val more = msg.optBoolean("more")
                store.post { ClientSync.saveContacts(list, more) }
            }
            "sms_read" -> {
                val ids = ClientSync.strings(msg.optJSONArray("ids"))
                store.post { ClientSync.markRead(ids) }
            }
            "sms" -> {
                val json = msg.optJSONObject("message") ?: return
                val message = PhoneKey.from(json) ?: return
                // Only the presence of the filtered key counts, not its value.
                val filtered = json.has("filtered")
                store.post { ClientSync.incoming(message, filtered) }
            }
            "find_phone" -> { ClientSync.findingPhone = msg.optBoolean("on"); changed() }
            "contact_saved" -> {
                notice = "contact_saved"
                // After a contact is saved, the contacts are synced again; the call log is synced
                // in full only when the bridge listed the calllog feature.
                link?.send("contacts_sync")
                if (ClientSync.features.contains("calllog")) link?.send("calllog_sync", "full" to true)
                changed()
            }
            "sms_batch" -> {
                val messages = msg.optJSONArray("messages") ?: JSONArray()
                // Messages that PhoneKey.from cannot read are dropped, so the list can be shorter
                // than the array.
                val list = (0 until messages.length()).mapNotNull { i -> PhoneKey.from(messages.getJSONObject(i)) }
                val more = msg.optBoolean("more")
                val total = msg.optInt("total")
                store.post { ClientSync.saveMessages(list, more, total) }
            }
            "sms_removed" -> {
                val ids = ClientSync.strings(msg.optJSONArray("ids"))
                store.post { ClientSync.remove(ids) }
            }
            "sms_deleted" -> {
                // android defaults to true, so only an explicit false sets the delete_kept notice;
                // the listeners are told either way.
                if (!msg.optBoolean("android", true)) notice = "delete_kept"
                changed()
            }
            "call" -> onCall(msg)
            "waiting" -> {
                // The name wins when it is present and not "null"; otherwise the number is shown.
                waiting = msg.optString("name").takeIf { it.isNotEmpty() && it != "null" }
                    ?: msg.optString("number")
                changed()
            }
            "call2" -> {
                val state = msg.optString("state")
                val id = msg.optString("id")
                val prev = second
                when (state) {
                    "ringing" -> if (connection != null && prev?.id != id
                        && msg.optString("direction") == "in") {
                        second = SecondCall(id, text("number", msg), text("name", msg),
                            if (msg.has("sim")) msg.optInt("sim") else null, state, false)
                        link?.send("ack", "id" to id)
                        log("second call ringing ${id.takeLast(5)}")
                        val ctx = app
                        PhoneKey.createChannels(ctx)
                        second?.let { sc ->
                            val full = PendingIntent.getActivity(ctx, 5,
                                Intent(ctx, ClientCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            val answer = PendingIntent.getBroadcast(ctx, 6,
                                Intent(ctx, ClientActionReceiver::class.java).setAction("app.zenvavan.android.client.ANSWER_SECOND"),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            val decline = PendingIntent.getBroadcast(ctx, 7,
                                Intent(ctx, ClientActionReceiver::class.java).setAction("app.zenvavan.android.client.DECLINE_SECOND"),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            // The caller text falls back from name to number to the unknown-caller
                            // string.
                            val caller = sc.name.ifEmpty { sc.number }.ifEmpty { ctx.getString(R.string.client_call_unknown) }
                            val notification = Notification.Builder(ctx, "client_ring")
                                .setSmallIcon(R.drawable.ic_notification_call)
                                .setContentTitle(caller)
                                .setContentText(ctx.getString(R.string.client_call_second))
                                .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
                                .setContentIntent(full).setFullScreenIntent(full, true)
                                .setStyle(Notification.CallStyle.forIncomingCall(
                                    Person.Builder().setName(caller).setImportant(true).build(), decline, answer))
                                .build()
                            // A refused notification is only logged; the tone below still plays.
                            runCatching {
                                ctx.getSystemService(NotificationManager::class.java)!!.notify(42, notification)
                            }.exceptionOrNull()?.let { e ->
                                log("second-call notification refused: ${e.javaClass.simpleName}")
                            }
                        }
                        // Any earlier tone is stopped and released first. The new call-waiting
                        // tone plays at volume 80 for 30_000 ms, that is 30 s; if ToneGenerator
                        // cannot be created, tone stays null.
                        PhoneKey.tone?.let { it.stopTone(); it.release() }
                        PhoneKey.tone = null
                        PhoneKey.tone = runCatching {
                            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply {
                                startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 30_000)
                            }
                        }.getOrNull()
                    } else return
                    "idle", "ended" -> if (prev != null && (prev.id == id || state == "idle")) {
                        log("second call ended ${id.takeLast(5)}")
                        // The missed alert goes out only when the call was still ringing, so an
                        // answered second call that ends raises none.
                        if (prev.state == "ringing" && msg.optBoolean("missed"))
                            PhoneKey.missed(app, prev.name.ifEmpty { prev.number })
                        dropSecond()
                    } else return
                    "active", "dialing" -> if (prev != null && prev.id == id) {
                        val held = msg.optBoolean("held")
                        // Number, name and sim are kept from the ringing frame; only state and
                        // held come from this frame.
                        second = SecondCall(prev.id, prev.number, prev.name, prev.sim, state, held)
                        // The call is no longer ringing: its notification and tone go.
                        if (prev.state == "ringing") {
                            app.getSystemService(NotificationManager::class.java)!!.cancel(42)
                            PhoneKey.tone?.let { it.stopTone(); it.release() }
                            PhoneKey.tone = null
                        }
                    } else return
                }
                changed()
            }
            "device" -> {
                // battery and signal are null when the key is absent, so a reading of 0 stays
                // distinct from unknown.
                battery = if (msg.has("battery")) msg.optInt("battery") else null
                charging = msg.optBoolean("charging")
                signal = if (msg.has("signal")) msg.optInt("signal") else null
                carrier = msg.optString("carrier").takeIf { it.isNotEmpty() && it != "null" }
                network = msg.optString("network").takeIf { it.isNotEmpty() && it != "null" }
                val list = msg.optJSONArray("sims")
                simSignals = (0 until (list?.length() ?: 0)).map { i ->
                    list!!.getJSONObject(i).run {
                        // A SIM without a signal reading gets -1; carrier and network read "null"
                        // as empty.
                        SimSignal(optInt("slot"), optInt("signal", -1),
                            optString("carrier").takeIf { it != "null" }.orEmpty(),
                            optString("network").takeIf { it != "null" }.orEmpty())
                    }
                }
                // A low battery alerts once; charging or a level above 20 resets it.
                battery?.let { level ->
                    if (charging || level > 20) PhoneKey.batteryAlerted = false
                    // Example, with the alert on: level 15 while not charging posts alert 52 and
                    // sets the flag; a later 12 posts nothing; 21, or charging, clears the flag so
                    // the next drop to 15 alerts again. 18 neither alerts nor clears.
                    if (prefs.shared.getBoolean("alert_battery", true) && !PhoneKey.batteryAlerted && !charging && level in 0..15) {
                        PhoneKey.batteryAlerted = true
                        PhoneKey.post(52,
                            app.getString(R.string.client_alert_battery_title),
                            app.getString(R.string.client_alert_battery_text, PhoneKey.peer(), level), true)
                    }
                }
                changed()
            }
            "sims" -> {
                val array = msg.optJSONArray("sims")
                // The SIM list is replaced whole; a missing array leaves it empty.
                sims = (0 until (array?.length() ?: 0)).map { i ->
                    array!!.getJSONObject(i).run {
                        Sim(optInt("slot"), optString("name"), optString("carrier"),
                            optString("number").takeIf { it != "null" }.orEmpty())
                    }
                }
                changed()
            }
            "error" -> {
                val code = msg.optString("code")
                log("bridge error $code")
                // Refusal codes are kept in refused for the screen; a contact error becomes a
                // notice carrying the bridge's text; any other code is only logged.
                when {
                    code in REFUSALS -> { refused = code; changed() }
                    code == "contact" -> {
                        notice = "contact_error:" + msg.optString("msg")
                        changed()
                    }
                }
            }
            "status" -> { engine = msg.optBoolean("engine"); changed() }
            "audio" -> {
                // Off hands everything to ClientAudio.stop.
                if (!msg.optBoolean("on")) {
                    ClientAudio.stop()
                    return
                }
                val ctx = app
                // The ClientAudio lock makes the running check and the setup one step, so two on
                // frames cannot both build a track and a recorder.
                synchronized(ClientAudio) {
                    if (ClientAudio.running) return // already on: nothing restarts
                    ClientAudio.running = true
                    // Playback counters and lastSeq start over, so figures from an earlier stream
                    // do not carry into this one.
                    ClientAudio.muted = false; ClientAudio.received = 0; ClientAudio.lost = 0; ClientAudio.lastSeq = -1
                    ClientAudio.underruns = 0; ClientAudio.drops = 0
                    // The queue and its catch-up counters are reset under the queue's own lock.
                    synchronized(ClientAudio.queue) {
                        ClientAudio.queue.clear()
                        val catchUp = ClientAudio.catchUp
                        catchUp.ticks = 0
                        catchUp.dropped = 0
                    }
                    // Outgoing audio frames are numbered from zero again.
                    link?.writer?.let { writer -> synchronized(writer) { writer.audioSeq = 0 } }
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                    // Playback uses 16 kHz mono 16-bit PCM with a buffer of at least 2560 bytes,
                    // which is 1280 samples or 80 ms; the device minimum is used when it is
                    // larger.
                    val trackMin = AudioTrack.getMinBufferSize(
                        16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    val track = AudioTrack.Builder().setAudioAttributes(attributes)
                        .setAudioFormat(AudioFormat.Builder()
                            .setSampleRate(16000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .setBufferSizeInBytes(maxOf(trackMin, 2560))
                        .build()
                    ClientAudio.track = track
                    track.play()
                    // Without the microphone permission the other side hears silence.
                    val recorder = if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)
                        try {
                            // The recorder uses the same format and the same buffer floor, with
                            // the voice-communication source.
                            val minBuf = AudioRecord.getMinBufferSize(
                                16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                            AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                                .setAudioFormat(AudioFormat.Builder()
                                    .setSampleRate(16000)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                                .setBufferSizeInBytes(maxOf(minBuf, 2560)).build()
                        } catch (e: Exception) {
                            log("microphone not opened: ${e.javaClass.simpleName}")
                            null
                        }
                    else {
                        log("no microphone permission: the other side hears silence")
                        // The user also gets alert 53 about the missing permission.
                        PhoneKey.post(53,
                            app.getString(R.string.client_alert_no_mic_title),
                            app.getString(R.string.client_alert_no_mic_text), false)
                        null
                    }
                    ClientAudio.recorder = recorder
                    // Echo cancelling, noise suppression and gain control, where the device has them.
                    recorder?.let { rec ->
                        ClientAudio.effects = buildList<AudioEffect> {
                            if (AcousticEchoCanceler.isAvailable()) {
                                AcousticEchoCanceler.create(rec.audioSessionId)?.let { it.setEnabled(true); add(it) }
                            }
                            if (NoiseSuppressor.isAvailable()) {
                                NoiseSuppressor.create(rec.audioSessionId)?.let { it.setEnabled(true); add(it) }
                            }
                            if (AutomaticGainControl.isAvailable()) {
                                AutomaticGainControl.create(rec.audioSessionId)?.let { it.setEnabled(true); add(it) }
                            }
                        }
                        rec.startRecording()
                    }
                    log("audio on: echo canceller ${
                        if (ClientAudio.effects.any { it is AcousticEchoCanceler }) "on" else "not available"}")
                    // The speaker thread always runs; the microphone thread runs only when a
                    // recorder exists, and otherwise the silence thread below takes its place.
                    ClientAudio.threads = listOfNotNull(
                        thread(name = "client-speaker") { ClientAudio.speak(track) },
                        recorder?.let { rec ->
                            thread(name = "client-mic") { ClientAudio.listen(rec) }
                        })
                    if (recorder == null) ClientAudio.threads = ClientAudio.threads +
                        // Without a microphone, silence is sent instead.
                        thread(name = "client-silence") { ClientAudio.silence() }
                    changed()
                }
            }
        }
    }

    /**
     * Upper bound on the log lines held in memory and taken back from the file by init.
     */
    private val KEEP = 300
}

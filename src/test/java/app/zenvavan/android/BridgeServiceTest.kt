/*
 * Robolectric tests that run a real BridgeService and drive it the way its callers do. Phones are
 * loopback sockets put straight into its client slots, their messages arrive through onClientJson,
 * and the OS is shadowed services plus an in-memory SQLite content provider. Each test gets a
 * fresh service from start(), which waits for the SIM listener, and stop() destroys it. The
 * helpers main, engine and link open the three kinds of link, next picks frames by type, and drain
 * and the main looper's idle flush queued work so an assertion sees its effect. State shared
 * across tests lives in companion objects and in BridgeService.LOG, which is always locked on
 * itself.
 */
package app.zenvavan.android

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import app.zenvavan.android.engine.EngineClient
import app.zenvavan.android.ui.lanAddresses
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import app.zenvavan.server.AccountServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelecomManager
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * The runner supplies an Application, shadows of system services and a main looper that only moves
 * when a test idles it.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept so stop() can destroy the same service that start() created.
     */
    private lateinit var controller: ServiceController<BridgeService>
    /**
     * The live service instance; tests call its members directly instead of going through intents.
     */
    private lateinit var bridge: BridgeService

    @Before
    fun start() {
        // Granted before create(), so these permissions are already in place while the service
        // starts up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        // LOG is static and survives between tests, so it is cleared under its lock and the waits
        // and log checks below see only this test's lines.
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        // Only create() runs here; a test that needs onStartCommand calls startCommand itself, as
        // pairActionPairsOverWirelessDebugging does.
        controller = Robolectric.buildService(BridgeService::class.java).create()
        bridge = controller.get()
        // The SIM list is read again as its listener registers, and the call-state listeners with it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // takeIf turns false into null, so await keeps polling for up to ten seconds until the SIM
        // line appears, and throws if it never does.
        await { synchronized(BridgeService.LOG) { BridgeService.LOG.any { "SIM cards changed" in it } }.takeIf { it } }
    }

    @After
    fun stop() {
        // Destroys the service after every test, pass or fail.
        controller.destroy()
    }

    /** The phone's own SMS, call-log and contacts tables, answered from SQLite as the OS's providers answer. */
    class Provider : ContentProvider() {
        /**
         * One in-memory database per provider instance, so each setupContentProvider call starts
         * with empty tables.
         */
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            // The column names match the ones the tests write through text(), the call-log loop
            // and the contacts checks.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER, status INTEGER, sub_id INTEGER, read INTEGER, seen INTEGER)")
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER, subscription_id TEXT)")
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)")
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)")
            return true
        }

        /**
         * The SMS and call-log authorities each map to one fixed table. Any other authority, here
         * the contacts one, takes its first path segment, e.g. .../raw_contacts/7 gives
         * raw_contacts.
         */
        private fun table(uri: Uri) = when (uri.authority) {
            "sms" -> "sms"
            "call_log" -> "calls"
            else -> uri.pathSegments[0]
        }

        /**
         * Two path segments, as in raw_contacts/7, mean one row looked up by its id, and any other
         * selection is ignored. A one-segment URI passes the caller's selection, arguments and
         * order straight to SQLite.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            if (uri.pathSegments.size == 2) db.query(table(uri), projection, "_id = ?", arrayOf(uri.lastPathSegment), null, null, order)
            else db.query(table(uri), projection, selection, args, null, null, order)

        // A new raw contact makes a contact of its own, as the provider's aggregation does for a new name.
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))
            .also { if (table(uri) == "raw_contacts") db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE contact_id IS NULL") }

        /**
         * Ignores any id in the URI and applies the selection to the whole table; a null selection
         * updates every row.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update(table(uri), values, selection, args)

        /**
         * As with update, a null selection deletes every row of the table.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)

        override fun getType(uri: Uri): String? = null
    }

    /** A paired phone's end of a main slot, placed there as ClientServer does once a phone is admitted. */
    private fun main(slot: String = "main"): FrameReader {
        // Port 0 lets the OS pick a free port, and the backlog of 1 is enough for the single phone
        // socket.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Connecting before accept is safe on one thread, because the backlog holds the connection
        // until accept takes it.
        val phone = Socket(InetAddress.getLoopbackAddress(), server.localPort)
        // use closes the listening socket once the one connection is accepted; the accepted socket
        // stays open.
        val ours = server.use { it.accept() }
        // No handshake runs on this socket, so the slot is filled without a pairing key or licence
        // check.
        val connection = FrameServer.Connection(ours, FrameWriter(ours.getOutputStream()))
        // slots is shared with the bridge's threads, so it is written under its own lock. A key
        // such as "main#tablet" lets a second phone sit beside "main".
        synchronized(bridge.client.slots) { bridge.client.slots[slot] = connection }
        // pump gets its own daemon thread, so a blocked read cannot keep the test JVM alive.
        thread(isDaemon = true) { connection.pump() }
        // A five-second read timeout turns a frame that never comes into a SocketTimeoutException
        // instead of a hung test.
        phone.soTimeout = 5000
        // Only the reading side is returned. Tests speak for the phone through bridge.onClientJson
        // rather than by writing frames.
        return FrameReader(phone.getInputStream())
    }

    /** The next frame of type [t] the phone receives. */
    private fun FrameReader.next(t: String): JSONObject {
        // Frames of other types are dropped, so this ends only on a match or when read throws
        // (timeout or end of stream).
        while (true) {
            // Audio and data frames are skipped the same way as JSON of another type.
            val message = (read() as? Frame.Json)?.message ?: continue
            if (message.optString("t") == t) return message
        }
    }

    /**
     * Submits an empty task and waits for it. Provided the executor runs its tasks in order on one
     * thread, every task queued before it has then finished.
     */
    private fun drain(executor: java.util.concurrent.ExecutorService) = executor.submit {}.get()

    /** The phone's call state changes, as the OS tells the bridge's listener. */
    private fun phoneState(state: Int, number: String? = null) {
        // The shadow tells the registered listeners, idle runs what they posted to the main
        // looper, and drain then waits for the work that handed to bridge.bridge. That order is
        // needed.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state, number)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        drain(bridge.bridge)
    }

    @Test
    fun startsAsAForegroundServiceAndRefusesUnlicensedPhones() {
        // The service publishes itself in a static field while it is created.
        assertEquals(bridge, BridgeService.instance)
        // Advertised on the LAN for the paired phones to find.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The shadow finds the registration by the listener that registered a matching name and
        // type; the assertion then pins the advertised port.
        val advert = NsdServiceInfo().apply { serviceName = "Zenvavan " + Build.MODEL; serviceType = "_zenvavan._tcp" }
        assertEquals(47100, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(advert))?.port)
        val host = lanAddresses().first()
        // The !! fails the test at once if the stored key is missing or shorter than 16 bytes.
        val key = Secure.pairingKeyBytes(bridge.prefs.pairingKey)!!
        // The port opens on its own thread.
        val socket = (1..50).firstNotNullOf {
            runCatching { Socket().apply { connect(InetSocketAddress(host, 47100), 1000) } }.getOrNull()
                ?: null.also { Thread.sleep(100) }
        }
        socket.use { s ->
            s.soTimeout = 5000
            val reader = FrameReader(s.getInputStream())
            // The handshake itself succeeds; the refusal only arrives afterwards as a sealed error
            // frame.
            Secure.clientHandshake(reader, FrameWriter(s.getOutputStream()), key, "main", JSONObject().put("name", "Test phone"))
            // The key was right, but this bridge holds no licence: the phone is turned away.
            val refusal = reader.next("error")
            assertEquals("license", refusal.getString("code"))
        }
        // A phone refused for lack of a licence is not kept as a peer.
        assertTrue(bridge.peers.isEmpty())

        // A wrong key is refused and counted: after five, the address is turned away before any handshake.
        val refusals = (1..6).map {
            Socket(host, 47100).use { s ->
                s.soTimeout = 5000
                val wrong = ByteArray(32) { 7 }
                assertThrows(IOException::class.java) {
                    // answer() turns the server's wrong-key refusal into the phone-side message
                    // checked below.
                    Secure.clientHandshake(FrameReader(s.getInputStream()), FrameWriter(s.getOutputStream()), wrong, "main", JSONObject())
                }.message
            }
        }
        // The first five tries each get as far as a proof and fail it.
        assertEquals(List(5) { "this phone doesn't hold the pairing key" }, refusals.take(5))
        // The sixth is refused before any proof. The !! is there because a Throwable's message is
        // nullable.
        assertTrue(refusals.last()!!.startsWith("Too many wrong pairing keys"))
    }

    /** SmsManager as the phone has it, keeping what was sent through any of its instances. */
    @Implements(SmsManager::class)
    class Sms : ShadowSmsManager() {
        /**
         * Replaces the real send. It keeps only the recipient and the parts, and never fires the
         * sent or delivered intents.
         */
        @Implementation
        override fun sendMultipartTextMessage(to: String, center: String?, parts: ArrayList<String>, sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) {
            // The list lives in the companion, so sends through every SmsManager instance the
            // bridge gets land in one place.
            texts.add(to to parts)
        }

        /** The phone's one SIM (the OS's SMS service answers this on a phone). */
        @Implementation
        fun getSubscriptionId() = 1

        companion object {
            /**
             * Never cleared, so the single() check below relies on no earlier send in the same
             * JVM.
             */
            val texts = mutableListOf<Pair<String, List<String>>>()
        }
    }

    @Test
    @Config(shadows = [Sms::class])
    fun admittedPhoneHearsHelloAndItsTextLeavesThroughSmsManager() {
        // SEND_SMS is granted only for this test; start() leaves it out.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val phone = main()
        // ClientServer hands an admitted phone's hello on.
        bridge.client.onConnected("main", JSONObject().put("name", "Test phone").put("platform", "android"), bridge.client.slots["main"]!!.writer)
        val hello = phone.next("hello")
        // The hello names the device as manufacturer and model joined by a space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, hello.getString("device"))
        assertTrue(hello.getJSONArray("features").length() > 0)
        // The bridge's own notification names the phone.
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1)
        // Notification id 1 is the bridge's own ongoing notice; its text names the phone from its
        // hello and the call-audio state.
        assertEquals("Connected to Test phone · call audio off", shadowOf(shown).contentText)

        bridge.onClientJson("main", JSONObject().put("t", "sms_send").put("to", "+15550106").put("body", "On my way").put("ref", "r1"))
        // single() also checks that the body went out as one part and that nothing else was sent.
        assertEquals("+15550106" to listOf("On my way"), Sms.texts.single())
    }

    /** TelecomManager as the phone has it: it answers, or refuses while [refuse]. */
    @Implements(TelecomManager::class)
    class Telecom : ShadowTelecomManager() {
        @Implementation
        override fun acceptRingingCall() {
            // The refusal is checked first, so accepted counts only answers that went through.
            if (refuse) throw SecurityException("not allowed")
            accepted++
        }

        companion object {
            /**
             * Static so the test and whichever shadow instance the bridge uses share them; the
             * test resets both before use.
             */
            var refuse = false
            var accepted = 0
        }
    }

    @Test
    @Config(shadows = [Telecom::class])
    fun answerGoesThroughTelecomOrElseTheEnginesCallKey() {
        // The engine links before the phone, so the second round has an engine to fall back on.
        val engine = engine()
        main()
        fun ringAndAnswer() {
            // Going idle first makes each round a new call rather than a repeat of the last ring.
            phoneState(TelephonyManager.CALL_STATE_IDLE)
            phoneState(TelephonyManager.CALL_STATE_RINGING, "+15550107")
            // Polls every 50 ms with no deadline, so a missing engine link hangs until the runner
            // stops the test.
            while (!bridge.engine.connected) Thread.sleep(50)
            drain(bridge.bridge)
            bridge.onClientJson("main", JSONObject().put("t", "answer"))
        }
        Telecom.accepted = 0
        Telecom.refuse = false
        ringAndAnswer()
        // With Telecom allowed, the call is answered once there and the request is recorded.
        assertEquals(1, Telecom.accepted)
        assertTrue(bridge.answerRequested)

        // With Telecom refusing, the answer must reach the engine as a call-key press instead.
        Telecom.refuse = true
        ringAndAnswer()
        assertEquals(KeyEvent.KEYCODE_CALL, engine.next("key").getInt("code"))
    }

    /** An engine of this app's version linking to the bridge, keyed with the token the bridge wrote. */
    private fun engine(): FrameReader {
        // The bridge writes this token into its prefs; the !! fails the test if it has not.
        val token = bridge.prefs.prefs.getString("engine_token", null)!!
        val socket = (1..50).firstNotNullOf {
            // Same retry pattern as the LAN port, on loopback and the engine port.
            runCatching { Socket(InetAddress.getLoopbackAddress(), EngineLink.PORT) }.getOrNull() ?: null.also { Thread.sleep(100) }
        }
        socket.soTimeout = 5000
        val reader = FrameReader(socket.getInputStream())
        // The token's bytes act as the pairing key. The hello carries the version, which also
        // enters the transcript both proofs cover.
        Secure.clientHandshake(reader, FrameWriter(socket.getOutputStream()), token.toByteArray(), "engine", JSONObject().put("version", EngineClient.VERSION))
        return reader
    }

    @Test
    fun aNewerEngineLinkTellsTheOldEngineToShutDown() {
        val old = engine()
        // Waits until the first link is counted before the second one is opened.
        await { bridge.engine.connected.takeIf { it } }
        engine()
        // The old engine's reader must get a shutdown frame within its 5-second timeout, or next
        // throws.
        old.next("shutdown")
    }

    @Test
    fun theEngineLinkTakesTheEngineAgainOnceRestarted() {
        // Stopping and starting the link again must leave a port that a new engine can still
        // reach.
        bridge.engine.stop()
        bridge.engine.start()
        engine()
        await { bridge.engine.connected.takeIf { it } }
    }

    @Test
    fun anUnlicensedBridgeTellsItsPhonesWhyBeforeEndingTheirLinks() {
        // Stopped in finally, so its port is released even when an assertion fails.
        val server = AccountServer().start()
        try {
            signIn(server)
            val phone = main()
            // The phone is still being sent what the bridge told it before.
            repeat(20) { bridge.client.send("status", "engine" to false) }
            // The account signed in above holds no licence, so the check refuses the bridge.
            bridge.checkSubscription()
            assertEquals("license", phone.next("error").getString("code"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun computerTakesTheLinkOfferOnce() {
        val secret = ByteArray(32) { it.toByte() }
        // The offer is valid for one minute, and its secret is the key the computer must prove.
        bridge.client.linkOffer = ClientServer.LinkOffer(secret, "zenvavan://pair?key=k", System.currentTimeMillis() + 60_000)
        val host = lanAddresses().first()
        fun link(): FrameReader {
            val s = (1..50).firstNotNullOf {
                runCatching { Socket().apply { connect(InetSocketAddress(host, 47100), 1000) } }.getOrNull() ?: null.also { Thread.sleep(100) }
            }
            s.soTimeout = 5000
            val reader = FrameReader(s.getInputStream())
            // The link role handshakes with the offer's secret instead of the pairing key.
            Secure.clientHandshake(reader, FrameWriter(s.getOutputStream()), secret, "link", JSONObject())
            return reader
        }
        val pair = link().next("pair")
        assertEquals("zenvavan://pair?key=k", pair.getString("link"))
        // The offer is spent: a second computer is turned away.
        val error = assertThrows(IOException::class.java) { link() }
        assertEquals("no computer is being connected", error.message)
    }

    @Test
    fun ringingCallReachesThePhoneAndEndsAsMissed() {
        val phone = main()
        phoneState(TelephonyManager.CALL_STATE_RINGING, "+15550123")
        // next skips any other frames sent to the phone before the ring.
        val ringing = phone.next("call")
        assertEquals("ringing", ringing.getString("state"))
        assertEquals("+15550123", ringing.getString("number"))
        assertEquals("in", ringing.getString("direction"))

        phoneState(TelephonyManager.CALL_STATE_IDLE)
        val ended = phone.next("call")
        assertEquals("ended", ended.getString("state"))
        // Ringing that goes straight to idle is reported as missed.
        assertTrue(ended.getBoolean("missed"))
        drain(bridge.bridge)
        assertEquals("idle", bridge.callState)
    }

    @Test
    fun blockedCallerNeverRings() {
        val phone = main()
        // The blocked list is stored and echoed back to the phone exactly as it was sent.
        bridge.onClientJson("main", JSONObject().put("t", "filters_set").put("blocked", JSONArray().put("+1 650 555 0123")))
        assertEquals(JSONArray().put("+1 650 555 0123").toString(), phone.next("filters").getJSONArray("blocked").toString())

        // The ring uses a differently formatted form of the same number; the test expects it to
        // match the blocked entry, so no call starts.
        phoneState(TelephonyManager.CALL_STATE_RINGING, "(650) 555-0123")
        drain(bridge.bridge)
        assertEquals("idle", bridge.callState)
    }

    @Test
    fun dialGoesThroughTelecomOnlyWithTheEngine() {
        val phone = main()
        bridge.onClientJson("main", JSONObject().put("t", "dial").put("number", "+15550199"))
        // Without an engine, an ordinary dial is refused with code "dial" and nothing is recorded.
        assertEquals("dial", phone.next("error").getString("code"))
        assertEquals(null, bridge.dialRequested)

        // Codes run on the bridge phone itself, engine or not.
        bridge.onClientJson("main", JSONObject().put("t", "dial").put("number", "*100#"))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The shadow records placed calls; the tel URI's scheme-specific part is the code as it
        // was dialled.
        assertEquals("*100#", telecom.allOutgoingCalls.last().address.schemeSpecificPart)
    }

    @Test
    fun findPhoneRingsAndTellsThePhones() {
        val phone = main()
        bridge.onClientJson("main", JSONObject().put("t", "find_phone").put("on", true))
        // The request is posted to the main looper, so idle must run before ringing can be
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(bridge.findPhone.ringing)
        assertTrue(phone.next("find_phone").getBoolean("on"))

        bridge.onClientJson("main", JSONObject().put("t", "find_phone").put("on", false))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(bridge.findPhone.ringing)
        assertFalse(phone.next("find_phone").getBoolean("on"))
    }

    /**
     * date is now minus id, so a higher id is older. type uses the platform's box values: 1 inbox,
     * 2 sent, 3 draft.
     */
    private fun text(id: Long, address: String, body: String, type: Int) = app.contentResolver.insert(
        Telephony.Sms.CONTENT_URI,
        ContentValues().apply {
            put("_id", id); put("thread_id", 1); put("address", address); put("body", body)
            put("date", System.currentTimeMillis() - id); put("type", type); put("status", 0); put("sub_id", 1); put("read", 0)
        },
    )

    @Test
    fun textsSyncWithoutDraftsAndDeletionsReachTheOtherPhones() {
        // Registered under "sms", the authority of Telephony.Sms.CONTENT_URI, so the bridge's
        // queries reach this provider.
        Robolectric.setupContentProvider(Provider::class.java, "sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        text(1, "+15550101", "Hello", 1)
        text(2, "+15550101", "Hi back", 2)
        text(3, "+15550101", "Unsent draft", 3)
        val phone = main()
        // A second phone in its own slot, which should hear deletions made from the first.
        val other = main("main#tablet")

        bridge.onClientJson("main", JSONObject().put("t", "sms_sync").put("full", true))
        val batch = phone.next("sms_batch")
        val messages = batch.getJSONArray("messages")
        // Three rows were written, but the draft is left out.
        assertEquals(2, messages.length())
        // Sorted, because the order of the batch is not under test.
        assertEquals(listOf("in", "out"), (0 until 2).map { messages.getJSONObject(it).getString("box") }.sorted())
        assertFalse(batch.getBoolean("more"))

        // Deleted on this phone; the other paired phone drops it too.
        bridge.onClientJson("main", JSONObject().put("t", "sms_delete").put("ids", JSONArray().put("1")))
        // The android flag confirms that the row left this phone's store, not just the phones'
        // views.
        assertTrue(phone.next("sms_deleted").getBoolean("android"))
        assertEquals("1", other.next("sms_removed").getJSONArray("ids").getString(0))
        bridge.onClientJson("main", JSONObject().put("t", "sms_sync").put("full", true))
        // The next full sync holds only the one remaining row.
        assertEquals(1, phone.next("sms_batch").getJSONArray("messages").length())
    }

    @Test
    fun textsThisAppMayNotDeleteAreDeletedByTheEngine() {
        Robolectric.setupContentProvider(Provider::class.java, "sms")
        text(1, "+15550101", "Hello", 1)
        // With write_sms ignored, the bridge itself may not delete texts.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:write_sms", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // The engine as the copied command starts it, with the token the app wrote.
        val engine = EngineClient(app, bridge.prefs.prefs.getString("engine_token", null)!!)
        // The engine runs in this JVM on a daemon thread, and its shutdown in finally ends it.
        thread(isDaemon = true) { engine.runForever() }
        try {
            val phone = main()
            while (!bridge.engine.connected) Thread.sleep(50)
            bridge.onClientJson("main", JSONObject().put("t", "sms_delete").put("ids", JSONArray().put("1")))
            assertTrue(phone.next("sms_deleted").getBoolean("android"))
            // The engine did it: the bridge itself deleted nothing.
            assertTrue(synchronized(BridgeService.LOG) { BridgeService.LOG.any { it.endsWith("on this phone: 0") } })
            // The row is still gone from the provider, which only the engine could have done.
            app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
        } finally {
            engine.shutdown()
        }
    }

    @Test
    fun contactSavedOnAPhoneIsWrittenToThisPhonesContacts() {
        Robolectric.setupContentProvider(Provider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val phone = main()
        val number = JSONObject().put("number", "+15550108").put("label", "")
        bridge.onClientJson("main", JSONObject().put("t", "contact_set").put("name", "Sara").put("numbers", JSONArray().put(number)))
        // The returned id is the raw contact's, which is what the data rows reference.
        val id = phone.next("contact_saved").getString("id")
        // Ordered by mimetype, so the name row comes before the phone row.
        val rows = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("mimetype", "data1"), "raw_contact_id = ?", arrayOf(id), "mimetype")!!
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
        assertEquals(listOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to "Sara", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to "+15550108"), rows)
    }

    @Test
    fun callLogSyncNamesTheCallTypes() {
        Robolectric.setupContentProvider(Provider::class.java, "call_log")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // One missed and one outgoing call; the sync must name them "missed" and "out".
        for ((number, type) in listOf("+15550102" to CallLog.Calls.MISSED_TYPE, "+15550103" to CallLog.Calls.OUTGOING_TYPE)) {
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put("number", number); put("date", System.currentTimeMillis()); put("duration", 0); put("type", type)
            })
        }
        val phone = main()
        bridge.onClientJson("main", JSONObject().put("t", "calllog_sync"))
        val calls = phone.next("calllog_batch").getJSONArray("calls")
        // Keyed by number, so the check does not depend on the batch's order.
        val types = (0 until calls.length()).associate { calls.getJSONObject(it).run { getString("number") to getString("type") } }
        assertEquals(mapOf("+15550102" to "missed", "+15550103" to "out"), types)
    }

    /** Signs this bridge in to the account-server stand-in, with its push relay, as the sign-in pages do. */
    private fun signIn(server: AccountServer) {
        val account = bridge.account.prefs
        // commit, unlike apply, writes at once, so the calls right after see the server URLs.
        account.edit().putString("server_url", server.url).putString("push_url", server.pushUrl).commit()
        val tel = "+15550104"
        bridge.prefs.call("POST", "auth/code", JSONObject().put("tel", tel))
        // server.codes holds the code the server issued for this number, and the device id comes
        // from the bridge's prefs.
        val body = JSONObject().put("tel", tel).put("device_id", bridge.prefs.random).put("code", server.codes.getValue(tel).first)
        // The token from verify is stored as the signed-in account.
        account.edit().putString("token", bridge.prefs.call("POST", "auth/verify", body).getString("token")).commit()
    }

    private fun <T> await(what: () -> T?): T {
        // Polls every 100 ms for up to ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        // A non-null result returns at once; a null one falls to the elvis and sleeps.
        while (System.currentTimeMillis() < deadline) what()?.let { return it } ?: Thread.sleep(100)
        // One last try after the deadline; the !! throws if it is still null, failing the test.
        return what()!!
    }

    /** Connects to the bridge's port on its LAN address and runs the handshake of [role] keyed with [key]. */
    private fun link(key: ByteArray, role: String, hello: JSONObject): FrameReader {
        // The address is looked up again on every try, unlike the tests that read it once up
        // front.
        val s = (1..50).firstNotNullOf {
            runCatching { Socket().apply { connect(InetSocketAddress(lanAddresses().first(), 47100), 1000) } }.getOrNull() ?: null.also { Thread.sleep(100) }
        }
        s.soTimeout = 5000
        val reader = FrameReader(s.getInputStream())
        Secure.clientHandshake(reader, FrameWriter(s.getOutputStream()), key, role, hello)
        return reader
    }

    @Test
    fun aTextsOneTimeCodeOpensTheNotifySlotOnceForThatTextAlone() {
        Robolectric.setupContentProvider(Provider::class.java, "sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val server = AccountServer().start()
        try {
            signIn(server)
            main()
            // Registers an alert push token for the phone, so the bridge has somewhere to send the
            // wake.
            bridge.onClientJson("main", JSONObject().put("t", "push_token").put("alert", "alert-token-1"))
            // A text arrives while the iPhone sleeps: the wake carries a code for that text.
            bridge.sms.start()
            text(5, "+15550109", "Your code is 4321", 1)
            app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Waits for the relay to receive a wake, whose body carries a key id and a one-time
            // code.
            val push = JSONObject(await { synchronized(server.wakes) { server.wakes.optJSONObject(0) } }.getString("body"))
            val hello = JSONObject().put("kid", push.getString("kid"))

            // The notification extension links with the code as its key; this bridge holds no licence, so it is then turned away.
            assertEquals("license", link(push.getString("code").toByteArray(), "notify", hello).next("error").getString("code"))
            // The grant stays bound to the id of the text that caused the wake.
            assertEquals("5", bridge.notifyGrant)
            // The same code used a second time is refused before any proof.
            assertEquals("expired code", assertThrows(IOException::class.java) { link(push.getString("code").toByteArray(), "notify", hello) }.message)

            // Admitted, the notify slot gets the granted text once, and is closed.
            val notify = main("notify")
            bridge.onClientJson("notify", JSONObject().put("t", "sms_get").put("ids", JSONArray().put("5")))
            assertEquals("Your code is 4321", notify.next("sms_batch").getJSONArray("messages").getJSONObject(0).getString("body"))
            // After the one batch the bridge ends the slot, so the next read hits end of stream.
            assertThrows(java.io.EOFException::class.java) { notify.read() }
            // The grant is spent: asked again, the slot is closed with nothing sent.
            val again = main("notify")
            bridge.onClientJson("notify", JSONObject().put("t", "sms_get").put("ids", JSONArray().put("5")))
            // The grant was used up, so this slot is closed with nothing sent.
            assertThrows(java.io.EOFException::class.java) { again.read() }
        } finally {
            server.stop()
        }
    }

    @Test
    fun widgetHearsTheCallAndThePhoneAndMayOnlyPingAndThePushSlotAcks() {
        val widget = main("widget")
        // The role field in the hello marks this peer as a widget.
        bridge.client.onConnected("widget", JSONObject().put("role", "widget"), bridge.client.slots["widget"]!!.writer)
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, widget.next("hello").getString("device"))
        // A widget hears the current call state right after its hello.
        assertEquals("idle", widget.next("call").getString("state"))
        widget.next("device")
        // A dial from the widget is not answered, not even with a refusal; a ping is.
        bridge.onClientJson("widget", JSONObject().put("t", "dial").put("number", "+15550199"))
        bridge.onClientJson("widget", JSONObject().put("t", "ping"))
        // The first JSON frame after the dial and ping must be the pong, which shows the dial got
        // no reply.
        assertEquals("pong", generateSequence { (widget.read() as? Frame.Json)?.message }.first().getString("t"))

        main("push")
        bridge.client.onConnected("push", JSONObject().put("name", "iPhone"), bridge.client.slots["push"]!!.writer)
        bridge.onClientJson("push", JSONObject().put("t", "ack").put("id", "c1"))
        // An ack from the push slot is recorded by its id.
        assertTrue("c1" in bridge.acked)
    }

    @Test
    fun debuggingSwitchedOffBySomeoneElseBringsItsNotice() {
        // Marks the bridge as paired over adb, which these notices depend on.
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putBoolean("paired", true).commit()
        val resolver = app.contentResolver
        // Writes a global setting, announces it on that setting's URI and runs the main looper, so
        // the bridge's observer fires before the next step.
        fun set(name: String, on: Int) {
            Settings.Global.putInt(resolver, name, on)
            resolver.notifyChange(Settings.Global.getUriFor(name), null)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        val notices = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        set(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        set(Settings.Global.ADB_ENABLED, 0)
        // Notice 14 explains that USB debugging was turned off, and switchedOff records which one.
        assertEquals(app.getString(R.string.debugging_off_usb_text), shadowOf(notices.getNotification(14)).contentText)
        assertEquals("usb_debugging", bridge.switchedOff)

        // Wireless debugging that switches itself off again within seconds, twice.
        repeat(2) { set("adb_wifi_enabled", 1); set("adb_wifi_enabled", 0) }
        // Notice 10 reports that wireless debugging keeps switching off.
        assertEquals(app.getString(R.string.wd_keeps_off_title), shadowOf(notices.getNotification(10)).contentTitle)
    }

    @Test
    fun phonesHearTheBatteryTheHotspotAndTheSimCards() {
        val phone = main()
        // Sticky, as the real battery broadcast is, so a receiver registered before or after both
        // see it. Level 40 of 100 should reach the phone as 40.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(40, phone.next("device").getInt("battery"))

        // After this broadcast the phones get a networks frame, and the test expects hotspotOn to
        // be true.
        app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        phone.next("networks")
        assertEquals(true, bridge.hotspotOn)

        // Slot index is id minus one, so subscriptions 1 and 2 sit in slots 0 and 1.
        fun sim(id: Int, name: String) = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).setDisplayName(name).buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(sim(1, "Home"), sim(2, "Work")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sims = phone.next("sims").getJSONArray("sims")
        // The SIMs reach the phone in list order, by display name.
        assertEquals(listOf("Home", "Work"), (0 until sims.length()).map { sims.getJSONObject(it).getString("name") })
    }

    @Test
    fun theTickSendsTheDeviceAndStartsReadingTextsOnceAllowed() {
        Robolectric.setupContentProvider(Provider::class.java, "sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val phone = main()
        // The first tick comes five seconds after the start.
        await { bridge.device.last }
        drain(bridge.bridge)
        phone.next("device")
        text(1, "+15550101", "Hello", 1)
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Once the tick has started SMS reading, a new inbox row reaches the phone as a single sms
        // frame.
        assertEquals("Hello", phone.next("sms").getJSONObject("message").getString("body"))
    }

    @Test
    fun aDraftAmongNewRowsHoldsBackNoTextAfterIt() {
        Robolectric.setupContentProvider(Provider::class.java, "sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val phone = main()
        // The watcher starts before the rows are written, so both rows are new to it.
        bridge.sms.start()
        // A draft saved before the text came in is read first.
        text(3, "+15550101", "Unsent draft", 3)
        // The draft has the higher id, so it was written first; the inbox text after it must still
        // be sent.
        text(2, "+15550101", "Hello", 1)
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
        assertEquals("Hello", phone.next("sms").getJSONObject("message").getString("body"))
    }

    @Test
    fun unansweredRingWakesTheIPhoneThroughTheRelay() {
        val server = AccountServer().start()
        try {
            signIn(server)
            main()
            // Registers a VoIP push token, which the wake below must carry.
            bridge.onClientJson("main", JSONObject().put("t", "push_token").put("voip", "voip-token-1"))

            phoneState(TelephonyManager.CALL_STATE_RINGING, "+15550105")
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to ten seconds for the relay to receive a wake; the read below throws if
            // none came.
            while (synchronized(server.wakes) { server.wakes.length() } == 0 && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val wake = synchronized(server.wakes) { server.wakes.getJSONObject(0) }
            assertEquals("call", wake.getString("kind"))
            assertEquals("voip-token-1", wake.getString("token"))
            // The wake names the same call id the bridge holds for the ringing call.
            assertEquals(bridge.callId, wake.getString("id"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun bootStartsTheBridgeAgainUnlessSwitchedOff() {
        val prefs = app.getSharedPreferences("bridge", Context.MODE_PRIVATE)
        // No role stored: the bridge's own pairing key tells it.
        bridge.prefs.pairingKey
        // Empties the record of started services, so the check below sees only the boot receiver's
        // start.
        while (shadowOf(app).nextStartedService != null) continue
        BootReceiver().onReceive(app, android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With no role stored before, the receiver records the role as bridge.
        assertEquals("bridge", prefs.getString("role", null))

        prefs.edit().putBoolean("start_on_boot", false).commit()
        BootReceiver().onReceive(app, android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        // With start_on_boot false, the receiver starts nothing.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun pairActionPairsOverWirelessDebugging() {
        // Sends the pair action with a code through startCommand, since create() alone does not
        // deliver intents.
        controller.withIntent(
            android.content.Intent(BridgeService.ACTION_PAIR).putExtra("code", "123456")
        ).startCommand(0, 1)
        // Pairing runs on the adb executor, so it is drained before the log is read.
        drain(bridge.adb)
        // No pairing dialog is open on this machine's phone: the bridge says so.
        assertTrue(BridgeService.LOG.last().contains("The pairing dialog isn't open on this phone"))
    }

    @Test
    fun widgetFollowsTheBatteryLevel() {
        val widget = main("widget")
        app.sendStickyBroadcast(android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 40).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A widget slot hears the battery level in a device frame, as a phone does.
        assertEquals(40, widget.next("device").getInt("battery"))
    }
}

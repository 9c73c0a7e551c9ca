package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.telecom.DisconnectCause

import app.zenvavan.android.AppUpdates
import app.zenvavan.android.MainActivity
import app.zenvavan.android.R
import app.zenvavan.android.data.run

import kotlin.concurrent.thread

/** Foreground service hosting the client-mode link to the peer, together with the
 * Wi-Fi and wake locks that keep it alive while the device sleeps. */
class ClientService : Service() {

    private var lastText = ""
    private var wakeLock: PowerManager.WakeLock? = null
    private var net: ClientNet? = null
    var link: ClientLink? = null

    // Held for the whole lifetime of the service so Wi-Fi stays up and out of power save.
    private val wifiLocks = ArrayList<WifiManager.WifiLock>()

    private var inCall = false

    override fun onCreate() {
        super.onCreate()
        Client.init(this)
        PhoneKey.createChannels(this)
        Client.service = this
        // startForeground runs before the update check so the service is in the foreground
        // promptly even when it stops itself on the next line.
        startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        AppUpdates.watch(this)
        if (AppUpdates.required(this) != null) { stopSelf(); return }
        val wifi = getSystemService(WifiManager::class.java)!!
        wifiLocks += wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "zenvavan-client-ll")
        wifiLocks += wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zenvavan-client-hp")
        // Not reference counted, so the single release in onDestroy frees each lock however many
        // times it was acquired.
        wifiLocks.forEach { it.setReferenceCounted(false); it.acquire() }
        if (Client.prefs.block.getBoolean("keep_awake", true)) {
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvavan:client")
                .apply { acquire() }
        }
        // Registered before the link runs, so the link's first connect already sees the
        // Wi-Fi network callbacks.
        val clientNet = ClientNet(this) { updateNotification() }
        net = clientNet
        // Internet capability is removed so a Wi-Fi network without internet access still matches,
        // which a direct peer network may be.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        clientNet.cm.registerNetworkCallback(request, clientNet.callback)
        link = ClientLink(Client.prefs, clientNet).also { clientLink ->
            Client.link = clientLink
            thread(name = "client-link") { clientLink.run() }
        }
        Client.log("client service started")
        Client.changed()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Tear the live call down first.
        Client.connection?.end(DisconnectCause(DisconnectCause.LOCAL))
        // onDestroy also runs after the early stopSelf above, when link, net and the locks were
        // never set up, so every teardown step here tolerates that.
        link?.let { it.running = false; try { it.socket?.close() } catch (_: Throwable) {} ; it.wake(); it.out.shutdown() }
        net?.let { clientNet -> try { clientNet.cm.unregisterNetworkCallback(clientNet.callback) } catch (_: Throwable) {} }
        Client.link = null
        Client.service = null
        wifiLocks.forEach { if (it.isHeld) it.release() }
        if (wakeLock?.isHeld == true) wakeLock?.release()
        Client.log("client service stopped")
        Client.changed()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Drops the current socket so the link reconnects right away.
        if (intent?.action == "app.zenvavan.android.client.RECONNECT") {
            link?.let { try { it.socket?.close() } catch (_: Throwable) {}; it.wake() }
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /** Adds the phone-call and microphone foreground service types while a call is live,
     * and drops them again once it ends. */
    fun setInCall(active: Boolean) {
        // Repeated calls with the same state would only re-post the foreground notification, so
        // they are ignored.
        if (active == inCall) return
        inCall = active
        val type = if (active) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        }
        try {
            startForeground(NOTIF_ID, notification(), type)
        } catch (e: Exception) {
            // The system can refuse these types depending on the permissions held; the
            // call keeps working either way.
            Client.log("in-call service type refused: ${e.javaClass.simpleName}")
        }
    }

    fun statusText(): String {
        val peer = Client.prefs.peer ?: getString(R.string.client_peer_default)
        val link = link
        return when {
            // The link counts as connected only while it has a writer; otherwise the notification
            // shows it looking for the peer.
            link != null && link.writer != null ->
                getString(R.string.client_notification_connected, peer)
            else ->
                getString(R.string.client_notification_looking, peer)
        }
    }

    fun updateNotification() {
        val text = statusText()
        // Skips re-posting when the text has not changed; notification() records what it shows in
        // lastText.
        if (text == lastText) return
        lastText = text
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, notification())
    }

    fun notification(): Notification {
        return Notification.Builder(this, "client_link")
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText().also { lastText = it })
            .setContentIntent(PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            ))
            .setOngoing(true)
            .build()
    }

    private companion object {
        /**
         * Shared by startForeground and notify, so status updates replace the foreground
         * notification instead of adding one.
         */
        const val NOTIF_ID = 40
    }
}

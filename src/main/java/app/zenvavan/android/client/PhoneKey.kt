/*
 * The client's helpers that outlive any one screen: the phone-number key texts and calls are
 * grouped by, the notification channels and alerts, starting the service, reading the bridge's
 * message and filter frames, the home-screen widget, the files channel, and copying the bridge's
 * contacts into this phone.
 */
package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.media.ToneGenerator
import android.os.Build
import android.provider.ContactsContract
import android.view.View
import android.widget.RemoteViews

import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.Modifier
import app.zenvavan.android.R
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.ReactionRef
import app.zenvavan.protocol.Secure

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

object PhoneKey {
    /**
     * Labels and icons of the chat menu's last item and of the three-item file menu, as the
     * compiled menus take them: their content is not in the sources (only an id refers to it), so
     * nothing is drawn in its place.
     */
    @JvmField val chatMenuLastItemText: (Composer, Int) -> Unit = { _, _ -> }
    @JvmField val otherMenuFirstItemText = chatMenuLastItemText
    @JvmField val otherMenuFirstItemIcon = chatMenuLastItemText
    @JvmField val otherMenuSecondItemText = chatMenuLastItemText
    @JvmField val otherMenuSecondItemIcon = chatMenuLastItemText
    @JvmField val otherMenuThirdItemText = chatMenuLastItemText
    @JvmField val otherMenuThirdItemIcon = chatMenuLastItemText

    /** ReactionBadges in the compiled call form that ReactionBadgesRecompose (Java) uses. */
    @JvmStatic
    fun ReactionBadges(badges: List<*>, modifier: Modifier, composer: Composer, changed: Int) =
        composer.call { app.zenvavan.android.client.ReactionBadges(badges.filterIsInstance<ReactionIndex.Badge>(), modifier) }

    /** The call-waiting tone of a second call, while it plays. */
    @Volatile var tone: ToneGenerator? = null

    /** Set by the first hello; the lost alert is armed only after a link was ever up. */
    @Volatile var everConnected = false

    /** Set while alert 51 tells that the bridge phone is out of reach. */
    @Volatile var lostAlerted = false

    /** Set once the low-battery alert went out, until the battery recovers. */
    @Volatile var batteryAlerted = false

    /** Posts the lost alert if the link is still down when it runs. */
    val lost: Runnable = ClientTask(3)

    /**
     * The key a number is grouped and matched by: digits only, non-ASCII digits folded, and the last
     * ten of them, so "+98 912 345 6789" and "0912 345 6789" meet. A sender name with letters keys
     * by its lower-case text; a text with neither gives "".
     */
    fun of(number: String): String {
        if (number.any { it.isLetter() }) return number.trim().lowercase()
        val digits = buildString { number.forEach { if (it.isDigit()) append(it.digitToInt()) } }
        return digits.takeLast(10)
    }

    /** The bridge phone's name for alerts and titles. */
    fun peer(): String = Client.prefs.peer ?: Client.app.getString(R.string.client_peer_default)

    /** The client's notification channels; creating them again changes nothing. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(listOf(
            NotificationChannel("client_link", context.getString(R.string.client_channel_link), NotificationManager.IMPORTANCE_LOW),
            // The ring itself comes from ClientConnection, so the channel stays silent.
            NotificationChannel("client_ring", context.getString(R.string.client_channel_ring), NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) },
            NotificationChannel("client_missed", context.getString(R.string.client_channel_missed), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel("client_alerts", context.getString(R.string.client_channel_alerts), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("client_texts", context.getString(R.string.client_channel_texts), NotificationManager.IMPORTANCE_HIGH),
        ))
    }

    /** Opens the app when a notification is tapped. */
    fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0, Intent(context, app.zenvavan.android.MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

    /** An alert about the bridge phone (51 lost or back, 52 battery, 53 microphone); [alert] false posts it silently. */
    fun post(id: Int, title: String, text: String, alert: Boolean) {
        val ctx = Client.app
        createChannels(ctx)
        ctx.getSystemService(NotificationManager::class.java)?.notify(id,
            Notification.Builder(ctx, "client_alerts")
                .setSmallIcon(R.drawable.logo_mark)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(ctx))
                .setOnlyAlertOnce(!alert)
                .setSilent(!alert)
                .setAutoCancel(true).build())
    }

    /** A call that rang without being answered here. */
    fun missed(context: Context, caller: String) {
        createChannels(context)
        context.getSystemService(NotificationManager::class.java)?.notify(44,
            Notification.Builder(context, "client_missed")
                .setSmallIcon(R.drawable.ic_notification_call)
                .setContentTitle(context.getString(R.string.client_missed_title))
                .setContentText(caller.ifEmpty { context.getString(R.string.client_call_unknown) })
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                .setContentIntent(openApp(context))
                .setAutoCancel(true).build())
    }

    fun start(context: Context) {
        context.startForegroundService(Intent(context, ClientService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, ClientService::class.java))
    }

    /** A message as the bridge sends it; null without an id or an address. */
    fun from(json: JSONObject): TextMessage? {
        val id = Client.text("id", json).ifEmpty { return null }
        val address = Client.text("address", json).ifEmpty { return null }
        val incoming = json.optString("box") == "in"
        val reaction = json.optJSONObject("reaction")?.let { r ->
            Client.text("emoji", r).takeIf { it.isNotEmpty() }?.let { ReactionRef(Client.text("id", r), it, r.optBoolean("removed")) }
        }
        return TextMessage(
            id, address, Client.text("name", json).ifEmpty { null }, Client.text("body", json), json.optLong("time"),
            incoming, Client.text("status", json), Client.text("ref", json).ifEmpty { null },
            if (json.has("sim")) json.optInt("sim") else null,
            // Only incoming texts carry a read flag; outgoing ones count as read.
            json.optBoolean("read", !incoming), reaction,
        )
    }

    /** The bridge's filters frame as stored by ClientSync.saveFilters; the ad filter is on unless turned off. */
    fun filtersFrom(json: JSONObject): Filters {
        fun list(name: String) = json.optJSONArray(name)
            ?.let { a -> (0 until a.length()).mapTo(ArrayList()) { a.optString(it) } } ?: ArrayList()
        return Filters(list("blocked"), json.optBoolean("spam", true), json.optBoolean("hidden"), list("pinned"))
    }

    /**
     * Keeps the widget's state line and redraws the widgets; an unchanged line is not drawn again.
     * The last known battery and signal are kept apart for when the link is down.
     */
    fun save(context: Context, state: String) {
        if (state == ClientWidget.lastSaved) return
        ClientWidget.lastSaved = state
        val fields = state.split('\u001f')
        val edit = context.getSharedPreferences("client_widget", Context.MODE_PRIVATE).edit().putString("state", state)
        fields.getOrNull(3)?.toIntOrNull()?.takeIf { it >= 0 }?.let { edit.putInt("battery", it) }
        fields.getOrNull(5)?.toIntOrNull()?.takeIf { it >= 0 }?.let { edit.putInt("signal", it) }
        edit.apply()
        val manager = AppWidgetManager.getInstance(context) ?: return
        draw(context, manager, manager.getAppWidgetIds(ComponentName(context, ClientWidget::class.java)))
    }

    /** Draws the widgets from the saved state line (see WidgetStateSave). */
    fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val state = context.getSharedPreferences("client_widget", Context.MODE_PRIVATE).getString("state", "").orEmpty()
        val f = state.split('\u001f')
        val views = RemoteViews(context.packageName, R.layout.client_widget)
        views.setOnClickPendingIntent(R.id.widget_root, openApp(context))
        if (f.size < 10) {
            views.setTextViewText(R.id.widget_peer, context.getString(R.string.app_name))
            views.setTextViewText(R.id.widget_status, context.getString(R.string.ios_not_connected_yet))
            views.setViewVisibility(R.id.widget_unread, View.GONE)
            views.setViewVisibility(R.id.widget_sims, View.GONE)
        } else {
            views.setTextViewText(R.id.widget_peer, f[1].ifEmpty { context.getString(R.string.client_peer_default) })
            val battery = f[3].toIntOrNull() ?: -1
            views.setTextViewText(R.id.widget_status, listOfNotNull(
                context.getString(if (f[2] == "1") R.string.ios_connected else R.string.ios_disconnected),
                if (battery >= 0) context.getString(R.string.client_battery, battery) + if (f[4] == "1") " ⚡" else "" else null,
                f[6].ifEmpty { null }, f[7].ifEmpty { null },
            ).joinToString(" · "))
            val unread = f[8].toIntOrNull() ?: 0
            views.setViewVisibility(R.id.widget_unread, if (unread > 0) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.widget_unread, context.getString(R.string.client_widget_unread, unread))
            // One line per SIM: slot, signal, carrier and network, as SecureExternalSyntheticLambda0(21) wrote them.
            val sims = f[9].split('\u001e').filter { it.isNotEmpty() }.map { it.split('\u001d') }.filter { it.size == 4 }
            views.setViewVisibility(R.id.widget_sims, if (sims.isEmpty()) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.widget_sims, sims.joinToString("\n") { s ->
                context.getString(R.string.ios_sim_label, (s[0].toIntOrNull() ?: 0) + 1, s[2].ifEmpty { s[3] })
            })
        }
        manager.updateAppWidget(ids, views)
    }

    /**
     * A files channel to the bridge phone at the host the link is on, with the pairing-key
     * handshake; the bridge's hello tells whether it takes uploads, and an error frame in its place
     * why the bridge turns the channel away.
     */
    fun open(): ClientFiles.Connection {
        val link = Client.link
        val host = link?.host ?: throw IOException("not connected to the phone")
        val key = Client.prefs.pairingKey?.let { Secure.pairingKeyBytes(it) } ?: throw IOException("no pairing key")
        val socket = Socket()
        link.net.wifi?.let { runCatching { it.bindSocket(socket) } }
        try {
            socket.connect(InetSocketAddress(host, Client.prefs.sp.getInt("port", 47100)), 3000)
            socket.tcpNoDelay = true
            socket.soTimeout = 20_000
            val reader = FrameReader(socket.getInputStream())
            val writer = FrameWriter(socket.getOutputStream())
            Secure.clientHandshake(reader, writer, key, "files",
                JSONObject().put("name", Build.MODEL).put("platform", "android"))
            val hello = (reader.read() as? Frame.Json)?.message ?: throw IOException("no hello from the phone")
            if (hello.optString("t") == "error") throw FileError(hello.optString("code"), hello.optString("msg"))
            return ClientFiles.Connection(socket, reader, writer, hello.optBoolean("upload"))
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
    }

    /** Dials on the preferred SIM; [onError] gets the reason when no call could be placed, else null. */
    fun placeCall(context: Context, number: String, onError: (String?) -> Unit) {
        val placed = Client.dial(number, Client.slot(Client.prefs.preferredSim))
        onError(if (placed) null else context.getString(R.string.client_dial_failed))
    }

    /** Opens the editor for [contact], or for a new contact with [number]. */
    fun openEditor(context: Context, contact: Contact?, number: String?, onRoute: (Any?) -> Unit) {
        onRoute(Route.EditContact(contact?.id, contact?.name.orEmpty(),
            contact?.numbers?.map { it.first } ?: listOfNotNull(number)))
    }

    /**
     * Adds the bridge's contacts whose numbers this phone doesn't know yet, and remembers them so
     * removeAdded can take them out again. Returns how many were added.
     */
    fun addMissing(context: Context, contacts: List<Contact>): Int {
        val resolver = context.contentResolver
        val known = HashSet<String>()
        resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) c.getString(0)?.let { known.add(of(it)) }
        }
        val added = LinkedHashSet(Client.prefs.addedContacts)
        var count = 0
        for (contact in contacts) {
            val numbers = contact.numbers.filter { (number, _) -> of(number).let { it.isNotEmpty() && it !in known } }
            if (contact.name.isBlank() || numbers.isEmpty()) continue
            val ops = arrayListOf(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name).build())
            numbers.forEach { (number, label) ->
                ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label).build()
            }
            val raw = resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri?.lastPathSegment ?: continue
            added += raw
            numbers.forEach { known += of(it.first) }
            count++
        }
        Client.prefs.addedContacts = added
        return count
    }

    /** Deletes the contacts addMissing added; returns how many went. */
    fun removeAdded(context: Context): Int {
        val ids = Client.prefs.addedContacts.toList()
        var count = 0
        for (id in ids) {
            count += context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                "${ContactsContract.RawContacts._ID} = ?", arrayOf(id))
        }
        Client.prefs.addedContacts = emptyList()
        return count
    }
}

/*
 * Checks a server endpoint for this app's latest and minimum versions, stores the JSON answer in
 * the app_updates preferences, and posts at most one notification for each distinct version value.
 * watch starts a repeating check on one scheduled thread, and checkNow fetches, stores, parses and
 * notifies. info, available and required read the stored answer back and compare it with the
 * built-in version 1.0.16 through newer. Each read parses the stored JSON again, so the message
 * texts follow the device's current language.
 */
package app.zenvavan.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import app.zenvavan.android.client.PhoneKey

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The APK's own update channel. The server says which version is the latest and which is the
 * minimum this app may keep running on. The last answer is kept, and the user is notified once
 * for each new latest or minimum version.
 */
object AppUpdates {
    /**
     * A single thread, so the repeating check and extra checks run one after another and never
     * overlap; factory id 0 makes it a daemon thread named app-updates.
     */
    val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(AppUpdatesThreadFactory(0))
    @Volatile var watching = false

    /**
     * Called at the end of each checkNow that got an answer, on whatever thread ran that check,
     * which is this worker for scheduled checks.
     */
    @Volatile var onChange: (() -> Unit)? = null

    /**
     * Fields are null when the server left them out, sent blank text or the literal text null;
     * parse has already resolved message and forceMessage to a single language.
     */
    data class Info(
        val latest: String?,
        val message: String?,
        val minimum: String?,
        val forceMessage: String?,
        val url: String?
    )

    fun downloadIntent(context: Context, info: Info): Intent {
        /**
         * Only an https address from the server is used; null or any other scheme falls back to
         * the fixed download address.
         */
        val url = info.url?.takeIf { it.startsWith("https://") } ?: "https://app.example/download/App.apk"
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * The first call schedules a check right away and again 30 minutes after each run ends, with a
     * 6-hour limit inside checkNow. Later calls instead queue one kind 3 check, which uses a
     * 10-minute limit.
     */
    fun watch(service: Service) {
        val context = service.applicationContext
        if (watching) {
            worker.execute(AppUpdatesRunnable(context.applicationContext, 3))
            return
        }
        watching = true
        worker.scheduleWithFixedDelay(AppUpdatesRunnable(context, 0), 0, 30, TimeUnit.MINUTES)
    }

    /**
     * Returns null when nothing has been stored yet or when the stored JSON no longer parses.
     */
    fun info(context: Context): Info? {
        val raw = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
            .getString("info", null) ?: return null
        return runCatching { parse(context, JSONObject(raw)) }.getOrNull()
    }

    /**
     * An optional update: latest is above 1.0.16 but minimum is not. A forced update therefore
     * hides the optional one.
     */
    fun available(context: Context) =
        info(context)?.takeIf { newer(it.latest) && !newer(it.minimum) }

    fun required(context: Context) = info(context)?.takeIf { newer(it.minimum) }

    fun parse(context: Context, obj: JSONObject): Info {
        val language = context.resources.configuration.locales[0].language
        // Localized text: the device language first, then English, then Persian.
        fun text(key: String) = obj.optJSONObject(key)?.let { node ->
            listOf(language, "en", "fa").firstNotNullOfOrNull { lang ->
                node.optString(lang).takeIf { it.isNotBlank() && it != "null" }
            }
        }
        // optString returns an empty string for a missing key, so a missing key, blank text and
        // the literal null all count as absent.
        fun value(key: String) = obj.optString(key).takeIf { it.isNotBlank() && it != "null" }
        return Info(
            latest = value("latest"),
            message = text("message"),
            minimum = value("minimum"),
            forceMessage = text("force_message"),
            url = value("url")
        )
    }

    /**
     * interval is the least gap in milliseconds since the last stored answer. A failed request
     * does not update checked, so the next call tries again.
     */
    fun checkNow(context: Context, interval: Long) {
        val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // For example, with an interval of 21,600,000 (6 hours), an answer stored 5 hours ago
        // makes this return before any network call.
        if (now - prefs.getLong("checked", 0) < interval) return
        val accounts = context.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The account's server_url is used unless it contains legacy.example; otherwise the
        // default base is used.
        val base = ((accounts.getString("server_url", null)?.takeUnless { "legacy.example" in it }) ?: "https://app.example/api/v1/")
        // A malformed base address gives null here instead of throwing, and the check then ends
        // with nothing stored.
        val connection = runCatching { URL(base + "app/android").openConnection() as HttpURLConnection }.getOrNull()
        val body = if (connection == null) null else try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            // Any status other than 200 counts as no answer. A body that is not a JSON object
            // throws into the catch below.
            if (connection.responseCode != 200) null
            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Throwable) {
            Log.i("Zenvavan", "app updates not checked: $e")
            null
        } finally {
            connection.disconnect()
        }
        if (body != null) {
            // The raw answer and its time are stored together, so the interval test and info
            // always see the same check.
            prefs.edit().putString("info", body.toString()).putLong("checked", now).apply()
            val info = parse(context, body)
            Log.i("Zenvavan", "app updates: latest ${info.latest}, minimum ${info.minimum}, this 1.0.16")
            val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
            // NotificationManager accepts creating an existing channel again, so this runs on
            // every check.
            context.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(
                    NotificationChannel("updates", context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT)
                )
            // Both notifications share this PendingIntent. FLAG_UPDATE_CURRENT refreshes its
            // target to the newest download address.
            val tap = PendingIntent.getActivity(
                context, 70, downloadIntent(context, info),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // A raised minimum wins over a newer latest, and each notice reappears only when its
            // version differs from the one last notified. For example, if minimum 1.1 was already
            // notified and latest is now 1.2, the first branch is chosen and does nothing, so no
            // optional notice appears.
            when {
                newer(info.minimum) -> if (prefs.getString("notified_minimum", null) != info.minimum) {
                    val text = info.forceMessage ?: context.getString(R.string.update_required_text)
                    // Id 71 is separate from the optional notice's id 70, so one notice does not
                    // replace the other.
                    context.getSystemService(NotificationManager::class.java)!!.notify(
                        71, Notification.Builder(context, "updates")
                            .setSmallIcon(R.drawable.logo_mark)
                            .setContentTitle(context.getString(R.string.update_required_title))
                            .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
                            .setContentIntent(tap).setAutoCancel(true).build()
                    )
                    prefs.edit().putString("notified_minimum", info.minimum).apply()
                }
                newer(info.latest) -> if (prefs.getString("notified_latest", null) != info.latest) {
                    val text = info.message ?: context.getString(R.string.update_available_text)
                    context.getSystemService(NotificationManager::class.java)!!.notify(
                        70, Notification.Builder(context, "updates")
                            .setSmallIcon(R.drawable.logo_mark)
                            .setContentTitle(context.getString(R.string.update_available_title, info.latest))
                            .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
                            .setContentIntent(tap).setAutoCancel(true).build()
                    )
                    prefs.edit().putString("notified_latest", info.latest).apply()
                }
            }
            // A paired client below the minimum version is stopped.
            if (newer(info.minimum) && context.getSharedPreferences("client", Context.MODE_PRIVATE).contains("pairing_key_sealed")) PhoneKey.stop(context)
            onChange?.invoke()
        }
    }

    /**
     * After trimming, this accepts one to four dot-separated digit groups: " 1.0.16 " gives [1, 0,
     * 16], while "1.0-beta" gives null.
     */
    fun parts(version: String) = version.trim()
        .takeIf { it.matches(Regex("""\d+(\.\d+){0,3}""")) }
        ?.split(".")?.map { it.toInt() }

    fun newer(version: String?): Boolean {
        val remote = version?.let(::parts) ?: return false
        val mine = parts("1.0.16") ?: return false
        for (i in 0 until maxOf(remote.size, mine.size)) {
            val r = remote.getOrElse(i) { 0 }
            val m = mine.getOrElse(i) { 0 }
            if (r != m) return r > m
        }
        return false
    }
}

/*
 * Builds the pairing notifications on a single "pairing" channel. showCodeEntry posts an ongoing
 * prompt whose action carries a RemoteInput keyed "code" and broadcasts to PairingReceiver.
 * showStatus posts under the same id 7, so it replaces that prompt in place. notice posts under an
 * id the caller chooses. Each posting method calls channel() first, so the channel exists before
 * notify. developerSettings supplies an intent that callers can hand to notice.
 */
package app.zenvavan.android.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.zenvavan.android.R

object PairingNotifier {
    @JvmStatic
    fun channel(context: Context) {
        // Creating an already existing channel id does not add a second channel, so every poster
        // can call this before each notify.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                "pairing",
                context.getString(R.string.adb_pairing_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * Opens the developer options with the wireless debugging entry as the
     * fragment argument key.
     */
    @JvmStatic
    fun developerSettings(): Intent =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * title and body are string resource ids. id is both the notification id and the PendingIntent
     * request code, so notices under different ids keep separate tap intents, while
     * FLAG_UPDATE_CURRENT refreshes a reused one.
     */
    @JvmStatic
    fun notice(
        context: Context,
        title: Int,
        body: Int,
        intent: Intent?,
        id: Int,
    ) {
        channel(context)
        val notification = Notification.Builder(context, "pairing")
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(body))
            .setStyle(Notification.BigTextStyle().bigText(context.getString(body)))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .apply {
                // Without an intent, the notification has no tap action.
                if (intent != null) {
                    setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            id,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
    }

    /**
     * retry and noDialog change only the texts; for the title, noDialog takes precedence over
     * retry.
     */
    @JvmStatic
    fun showCodeEntry(context: Context, retry: Boolean = false, noDialog: Boolean = false) {
        val remoteInput = RemoteInput.Builder("code")
            .setLabel(context.getString(R.string.adb_pairing_code_hint))
            .build()
        // FLAG_MUTABLE lets the system add the typed text to this broadcast intent. Request code 0
        // with UPDATE_CURRENT keeps a single shared PendingIntent.
        val action = Notification.Action.Builder(
            null,
            context.getString(R.string.adb_pairing_enter_code),
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PairingReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).addRemoteInput(remoteInput).build()

        channel(context)
        // Being ongoing, the prompt stays until a later notification with the same id replaces it.
        val notification = Notification.Builder(context, "pairing")
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(
                context.getString(
                    when {
                        noDialog -> R.string.adb_pairing_no_dialog_title
                        retry -> R.string.adb_pairing_retry_title
                        else -> R.string.adb_pairing_title
                    },
                ),
            )
            .setContentText(
                context.getString(if (noDialog) R.string.adb_pairing_no_dialog_text else R.string.adb_pairing_text),
            )
            .setStyle(
                Notification.BigTextStyle().bigText(
                    context.getString(if (noDialog) R.string.adb_pairing_no_dialog_text else R.string.adb_pairing_text),
                ),
            )
            .setOngoing(true)
            .addAction(action)
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(7, notification)
    }

    @JvmStatic
    fun showStatus(context: Context, text: Int, done: Boolean) {
        channel(context)
        // While not done, the status is ongoing; once done, it can be dismissed and clears on tap.
        val notification = Notification.Builder(context, "pairing")
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(text))
            .setOngoing(!done)
            .setAutoCancel(done)
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(7, notification)
    }
}

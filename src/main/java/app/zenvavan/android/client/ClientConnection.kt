/*
 * Wraps one phone call as a self-managed Telecom connection that passes the system's answer,
 * reject, hang-up and audio callbacks on to the shared Client state. For an incoming call, the
 * system asks it to show its own call UI, and it posts a call-style notification, rings and
 * vibrates. end() is the single teardown path: it silences the device, removes the notification,
 * reports the disconnect to Telecom and clears every call field on Client before notifying
 * listeners.
 */
package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.VibratorManager
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

import app.zenvavan.android.R

/**
 * The incoming flag is stored as given; context is the owning service and supplies every system
 * service used below.
 */
class ClientConnection(val context: ClientConnectionService, val incoming: Boolean) : Connection() {
    var ringtone: Ringtone? = null

    var vibrating: Boolean = false

    init {
        // Being self-managed means the system shows no dialer UI, so onShowIncomingCallUi must
        // build its own; CAPABILITY_MUTE lets the system mute the microphone.
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    override fun onAbort() {
        Client.hangup()
    }

    override fun onAnswer() {
        Client.answer()
    }

    /**
     * Any route or mute change only triggers Client.changed(), so listeners must read the new
     * state themselves.
     */
    override fun onCallAudioStateChanged(state: CallAudioState) {
        Client.changed()
    }

    override fun onDisconnect() {
        Client.hangup()
    }

    override fun onReject() {
        Client.reject()
    }

    override fun onShowIncomingCallUi() {
        val ctx = context
        // Request codes 1, 2 and 3 keep the three PendingIntents apart, and FLAG_UPDATE_CURRENT
        // reuses an existing one for the next call instead of adding a duplicate.
        val open = PendingIntent.getActivity(
            ctx, 1,
            Intent(ctx, ClientCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val answer = PendingIntent.getActivity(
            ctx, 2,
            Intent(ctx, ClientCallActivity::class.java)
                .setAction("app.zenvavan.android.client.ANSWER")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val decline = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, ClientActionReceiver::class.java)
                .setAction("app.zenvavan.android.client.DECLINE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title falls back in order: the caller name, then the number, then a fixed "unknown"
        // string, so a call with neither name nor number still gets a title.
        val name = Client.callName.ifEmpty {
            Client.callNumber.ifEmpty { ctx.getString(R.string.client_call_unknown) }
        }
        val notification =
            Notification.Builder(ctx, "client_ring")
                .setSmallIcon(R.drawable.ic_notification_call)
                .setContentTitle(name)
                .setContentText(
                    ctx.getString(
                        R.string.client_call_incoming_via,
                        Client.prefs.peer ?: ctx.getString(R.string.app_name),
                    )
                )
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(open, true)
                .setContentIntent(open)
                .setStyle(
                    Notification.CallStyle.forIncomingCall(
                        Person.Builder().setName(name).setImportant(true).build(),
                        decline,
                        answer,
                    )
                )
                .build()
        (ctx.getSystemService(NotificationManager::class.java)!!)
            .notify(41, notification)

        // Ring and vibration depend on the ringer mode: NORMAL does both, VIBRATE only vibrates,
        // and SILENT does neither.
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            // No default ringtone URI, or no Ringtone for it, leaves ringtone null; stopRinging
            // copes with that.
            val ring = uri?.let { RingtoneManager.getRingtone(ctx, it) }
            ring?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                isLooping = true
                play()
            }
            this.ringtone = ring
        }
        if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            val vibrator = ctx.getSystemService(VibratorManager::class.java)
                ?.defaultVibrator
            // The timings alternate off and on: 0 ms off, 800 ms on, 800 ms off, and repeat index
            // 0 loops this until cancel() is called.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
            // The flag is set even when no vibrator exists, and cancelling then does nothing.
            this.vibrating = true
        }
        if (Client.inForeground) {
            // Starting an activity from here can throw when the app is not allowed to launch one,
            // so a failure is ignored and the full-screen notification remains.
            runCatching { ctx.startActivity(Intent(ctx, ClientCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    override fun onSilence() = stopRinging()

    fun stopRinging() {
        ringtone?.stop()
        ringtone = null
        if (vibrating) {
            (context.getSystemService(VibratorManager::class.java))
                ?.defaultVibrator
                ?.cancel()
            vibrating = false
        }
    }

    /**
     * The videoState overload does the same as the plain onAnswer and ignores the video state.
     */
    override fun onAnswer(videoState: Int) = Client.answer()

    fun end(cause: DisconnectCause?) {
        // Ringing stops and notification 41 is removed first, so nothing keeps sounding or showing
        // after the call ends.
        stopRinging()
        context.getSystemService(NotificationManager::class.java)!!
            .cancel(41)
        // The disconnect must be reported before destroy(), because a destroyed connection no
        // longer reaches Telecom.
        setDisconnected(cause)
        destroy()
        // The identity check keeps a newer connection stored in Client from being cleared by an
        // older one that ends late.
        if (Client.connection === this) Client.connection = null
        Client.callId = null
        Client.activeSince = 0
        Client.waiting = null
        Client.callHeld = false
        // A pending reconnect is stopped by removing the scheduled giveUp callback from the main
        // handler, so it cannot fire after the call has ended.
        if (Client.reconnecting) {
            Client.reconnecting = false
            Client.main.removeCallbacks(Client.giveUp)
        }
        Client.dropSecond()
        ClientAudio.stop()
        Client.service?.setInCall(false)
        Client.changed()
    }
}

/*
 * Rings the phone for Find My Phone. It raises the alarm stream to its maximum, loops the first
 * sound that starts, vibrates in a repeating pattern, shows an ongoing notification with a stop
 * action and listens for unlock. ringNow and stopNow share player, savedVolume and ringing and are
 * meant to run on the main looper, where toggle posts them. The one-minute timeout, the unlock
 * receiver and the notification's broadcast all lead to stopNow, which undoes each step and
 * restores the saved volume.
 */
package app.zenvavan.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.provider.Settings

/**
 * Find My Phone: rings at full alarm volume and vibrates under an ongoing notification until it is
 * stopped, the phone is unlocked, or a minute passes.
 */
class FindPhone(private val context: BridgeService, private val onChange: (ringing: Boolean) -> Unit) {

  private val audio = context.getSystemService(AudioManager::class.java)!!
  private val vibrator = context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
  private val notifications = context.getSystemService(NotificationManager::class.java)!!
  val main = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  /**
   * Alarm volume from before the ring, or -1 when none is saved; stopNow restores it only when it
   * is non-negative.
   */
  private var savedVolume = -1

  /**
   * Volatile so other threads can read it; it is written only by ringNow and stopNow.
   */
  @Volatile
  var ringing = false

  /** Starts or stops the ring on the main thread. */
  fun toggle(on: Boolean) = if (on) main.post(::ringNow) else main.post(::stopNow)

  /** Rings now; call on [main]. */
  fun start() = ringNow()

  /** Stops now; call on [main]. */
  fun stop() = stopNow()

  private fun ringNow() {
    // Every request pushes the one-minute timeout back.
    main.removeCallbacks(timeout)
    main.postDelayed(timeout, 60_000L)
    // A repeat request while ringing only moves the timeout. For example, a second request 30 s in
    // stops the ring 90 s after the first, and the sound, vibration and notification are not set
    // up twice.
    if (ringing) return
    savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
    // If the volume cannot be set, the ring goes on at the current volume.
    runCatching { audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
    // The first sound that starts playing is kept.
    val prepared = listOf(
      RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
      Settings.System.DEFAULT_ALARM_ALERT_URI
    ).filterNotNull().firstNotNullOfOrNull { uri ->
      val candidate = MediaPlayer()
      // Any failure while setting up or starting releases this player and yields null, so the next
      // URI is tried. If every URI fails, player stays null and only the vibration and
      // notification run.
      runCatching {
        candidate.apply {
          setAudioAttributes(ALARM)
          setDataSource(context, uri)
          isLooping = true
          prepare()
          start()
        }
      }.getOrElse {
        candidate.release()
        null
      }
    }
    player = prepared
    // Waits 0 ms, vibrates 800 ms, pauses 400 ms, then repeats from index 0 until cancel().
    val effect = VibrationEffect.createWaveform(longArrayOf(0L, 800L, 400L), 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) vibrator.vibrate(effect, FindPhoneApiModel.createVibrationAttributes())
    else vibrator.vibrate(effect, ALARM)
    val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
    // Registered on each fresh ring and unregistered in stopNow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(unlocked, filter, Context.RECEIVER_NOT_EXPORTED)
    else context.registerReceiver(unlocked, filter)
    // Targets FindPhoneReceiver explicitly; tapping the notification and pressing its Stop action
    // send the same broadcast.
    val stop = PendingIntent.getBroadcast(
      context, 0, Intent(context, FindPhoneReceiver::class.java),
      PendingIntent.FLAG_IMMUTABLE
    )
    notifications.createNotificationChannel(
      NotificationChannel("find_phone", context.getString(R.string.find_channel), NotificationManager.IMPORTANCE_HIGH)
    )
    // Id 9 is the one stopNow cancels.
    notifications.notify(
      9, Notification.Builder(context, "find_phone")
        .setSmallIcon(R.drawable.logo_mark).setContentTitle(context.getString(R.string.find_title))
        .setContentText(context.getString(R.string.find_text)).setContentIntent(stop).setOngoing(true)
        .addAction(Notification.Action.Builder(null, context.getString(R.string.find_stop), stop).build()).build()
    )
    ringing = true
    // Tells the owner the ring has started; stopNow reports false.
    onChange(true)
  }

  private val timeout = Runnable { stopNow() }

  /** Stops the ring once the phone is unlocked. */
  val unlocked = AppReceiver(0, this)

  fun stopNow() {
    // The timeout is cleared even when not ringing, so no pending stop is left behind.
    main.removeCallbacks(timeout)
    if (!ringing) return
    // stop() is wrapped so that release() still runs if it throws.
    player?.let { runCatching { it.stop() }; it.release() }
    player = null
    vibrator.cancel()
    if (savedVolume >= 0) runCatching { audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0) }
    savedVolume = -1
    runCatching { context.unregisterReceiver(unlocked) }
    notifications.cancel(9)
    ringing = false
    onChange(false)
  }

  companion object {
    /**
     * Alarm usage routes the sound to the alarm stream whose volume ringNow raises. It also serves
     * as the vibration attributes below Android 13.
     */
    private val ALARM = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
  }
}

/** Stops the ring, e.g. when a call comes. */
class StopRinging(private val findPhone: FindPhone) : Runnable {
    /**
     * Calls stopNow directly, so like stop() it belongs on the main looper.
     */
    override fun run() = findPhone.stopNow()
}

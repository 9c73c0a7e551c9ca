/*
 * Runs one job chosen by kind. Kind 0 checks for updates with a 6-hour limit, and kinds other than
 * 0 to 2 check with a 10-minute limit. Kind 1 hands kind 2 to a new one-thread pool, which writes
 * the startup profile.
 */
package app.zenvavan.android

import android.content.Context

import androidx.profileinstaller.Encoding
import androidx.profileinstaller.`ProfileInstallReceiver$$ExternalSyntheticLambda0`

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AppUpdatesRunnable(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // runCatching stops an exception from reaching the scheduled executor, where it would
            // cancel every later run of the repeating task.
            0 -> runCatching {
                AppUpdates.checkNow(context, 21_600_000L)
            }
            // 1 and 2 write the startup profile on a separate thread.
            1 -> ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).execute(AppUpdatesRunnable(context, 2))
            2 -> Encoding.writeProfile(context, `ProfileInstallReceiver$$ExternalSyntheticLambda0`(), Encoding.EMPTY_DIAGNOSTICS, false)
            else -> runCatching {
                AppUpdates.checkNow(context, 600_000L)
            }
        }
    }
}

/*
 * Runs one of several zero-argument actions, picked by classId, each casting the stored receiver
 * to the type that action needs. Branch 0 resets this phone's pairing state in PhoneKey and Client
 * and switches the activity to the bridge role. Branch 8 gathers settings, diagnostics, SMS counts
 * and log lines into one JSON report and offers it to a share sheet. Branch 9 copies a shell
 * command to the clipboard. Most branches return Unit, while ids 4 and 7 return their receiver
 * call's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenvavan.android

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.internal.throwIllegalStateException
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientSync
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.data.ContactNames
import app.zenvavan.android.data.SmsRepository
import app.zenvavan.protocol.SecureExternalSyntheticLambda0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONArray
import org.json.JSONObject

/** Several bound function references sharing one class; [classId] picks the target. */
class MainActivityRootAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extra: Int,
    @JvmField val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {

    /**
     * If the receiver's type does not match what the chosen branch expects, the cast throws
     * ClassCastException.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Forget this phone's pairing and switch it to the bridge role.
                val activity = receiver as MainActivity
                // Client is initialised ahead of the lines below that read Client.main, Client.app
                // and Client.prefs.
                Client.init(activity)
                PhoneKey.stop(activity)
                // Drops any pending run of PhoneKey.lost queued on Client.main so it cannot fire
                // after the stop.
                Client.main.removeCallbacks(PhoneKey.lost)
                PhoneKey.everConnected = false
                // The notification is cancelled only if it was raised, but the flag is cleared in
                // every case.
                if (PhoneKey.lostAlerted) {
                    Client.app.getSystemService(NotificationManager::class.java)!!.cancel(51)
                }
                PhoneKey.lostAlerted = false
                Client.prefs.forget()
                // Stored pairing preferences are forgotten before this background task is posted
                // and before the role changes.
                Client.store.post(FileServerLambda0(29))
                activity.chooseRole("bridge")
                return Unit
            }
            // Ids 1 and 2 do the same thing: they refresh which back-press callbacks the
            // dispatcher treats as enabled.
            1 -> {
                (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
                return Unit
            }
            2 -> {
                (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
                return Unit
            }
            4 -> return (receiver as TextContextMenuDataProvider).data()
            7 -> return (receiver as BridgeService).refusal()
            8 -> {
                // Build a diagnostics report and hand it to a share sheet.
                val activity = receiver as MainActivity
                val prefs = activity.state.prefs
                val report = JSONObject().put("app", "1.0.16 (78)")
                    .put("device", "${Build.MANUFACTURER} ${Build.MODEL} \u00b7 Android ${Build.VERSION.RELEASE}")
                // With no running BridgeService, this is null, and org.json's put with a null
                // value leaves the "shizuku" key out of the report.
                val shizukuState = BridgeService.instance?.let { it.shizuku.state() }
                report.put("shizuku", shizukuState?.name)
                    .put(
                        "settings",
                        JSONObject()
                            .put("capture", prefs.prefs.getInt("capture_method", -1))
                            .put("inject", prefs.prefs.getInt("inject_method", -1))
                            .put("muteMic", prefs.prefs.getBoolean("mute_mic", true)),
                    )
                // Copies the shared list while holding its lock, so the JSON is built from a fixed
                // snapshot.
                val diagnostics = synchronized(BridgeService.DIAG) { BridgeService.DIAG.toList() }
                report.put("diagnostics", JSONArray(diagnostics))
                val smsReport = BridgeService.instance?.sms?.let { sms ->
                    val json = JSONObject()
                    runCatching {
                        // The "_id < 0" selection matches no rows, so this query only reads the
                        // threads table's column names.
                        sms.context.contentResolver
                            .query(SmsRepository.THREADS_URI, null, "_id < 0", null, null)
                            ?.use { cursor -> json.put("threadColumns", JSONArray(cursor.columnNames.toList())) }
                    }.exceptionOrNull()?.let { json.put("threadColumnsError", it.toString()) }
                    // Each probe runs separately, and a failure is recorded as an error string
                    // instead of ending the report.
                    runCatching {
                        sms.context.contentResolver
                            .query(SmsRepository.THREADS_URI, arrayOf("_id", "archived"), null, null, null)
                            ?.use { cursor ->
                                var archived = 0
                                while (cursor.moveToNext()) {
                                    // A thread counts as archived when column 1 ("archived") is
                                    // nonzero.
                                    if (cursor.getInt(1) != 0) archived++
                                }
                                json.put("threads", cursor.count).put("archived", archived)
                            }
                    }.exceptionOrNull()?.let { json.put("archivedError", it.toString()) }
                    // When rowsOrNull gives null, the "texts" and "shown" counts are left out.
                    sms.rowsOrNull()?.let { rows ->
                        json.put("texts", rows.size).put("shown", sms.shown(rows).size)
                    }
                    json.put("hidden", synchronized(sms.hidden) { sms.hidden.size })
                    json.put("keptHiddenConversations", sms.trashedUpTo.size)
                    json
                }
                // Like "shizuku", the "sms" key is omitted when there is no BridgeService
                // instance.
                report.put("sms", smsReport)
                val log = synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }
                // Only the last 80 log entries are kept. A log of 30 entries goes in whole.
                report.put("log", JSONArray(log.takeLast(80)))
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, "Zenvavan diagnostics \u2014 ${Build.MANUFACTURER} ${Build.MODEL}")
                // toString(1) pretty-prints the JSON with a one-space indent.
                intent.putExtra(Intent.EXTRA_TEXT, report.toString(1))
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.report_share_chooser)))
                return Unit
            }
            9 -> {
                // Copy the adb command that starts the engine process.
                val activity = receiver as MainActivity
                // The package name is inserted so that pm path finds this app's installed code
                // path for CLASSPATH.
                val command = "adb shell 'CLASSPATH=\$(pm path " + activity.packageName +
                    " | cut -d: -f2) setsid nohup app_process /system/bin app.zenvavan.android.engine.EngineMain > /data/local/tmp/zenvavan-engine.log 2>&1 &'"
                activity.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("engine", command))
                Toast.makeText(activity, R.string.toast_command_copied, Toast.LENGTH_SHORT).show()
                return Unit
            }
            else -> {
                // Any classId not matched above, such as 3, 5 or 6, lands here.
                receiver as ClientSync
                // The sync task is posted only while connected and while no ClientSync progress is
                // set, which stops a second run from starting over one already going.
                if (Client.connected && ClientSync.progress == null) {
                    Client.store.post(SecureExternalSyntheticLambda0<Unit>(20))
                }
                return Unit
            }
        }
    }
}

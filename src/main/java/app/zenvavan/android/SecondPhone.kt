package app.zenvavan.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.ui.AppState
import com.journeyapps.barcodescanner.ScanOptions

object SecondPhone {
    /** The companion call service saw a call come, change or go. */
    fun changed() {
        CompanionCalls.onChange?.invoke()
    }

    /** The log lines about calls, call audio and the engine, for a report. */
    fun callAudioLines(lines: List<String>): List<String> =
        lines.filter { line -> listOf("call", "Call", "audio", "Engine", "engine").any { it in line } }.takeLast(80)

    /**
     * Pairing from a `zenvavan://pair?key=…&host=…&name=…` text (a link, a scanned code or a typed
     * one): once confirmed, the key and the bridge's addresses are stored and the link starts.
     */
    fun offerPairing(activity: Activity, text: String) {
        val uri = runCatching { Uri.parse(text.trim()) }.getOrNull()
        val key = uri?.takeIf { it.scheme == "zenvavan" && it.host == "pair" }?.getQueryParameter("key")
        if (key == null || app.zenvavan.protocol.Secure.pairingKeyBytes(key) == null) {
            AlertDialog.Builder(activity).setMessage(R.string.client_scan_prompt).setPositiveButton(android.R.string.ok, null).show()
            return
        }
        val hosts = uri.getQueryParameters("host").flatMap { it.split(",") }
        val name = uri.getQueryParameter("name") ?: hosts.firstOrNull().orEmpty()
        AlertDialog.Builder(activity)
            .setTitle(R.string.ios_scan)
            .setMessage(name)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Client.init(activity)
                Client.prefs.pairingKey = key
                Client.prefs.hosts = hosts
                PhoneKey.start(activity)
                Client.changed()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Writes the bridge's keys again (a new engine token file) by restarting its service, then the screen. */
    fun installKeysAndRestart(state: AppState, activity: Activity) {
        val service = Intent(activity, BridgeService::class.java)
        activity.stopService(service)
        activity.startForegroundService(service)
        state.refresh()
        activity.recreate()
    }

    /** The scanner as the pairing code needs it: QR only, quiet, any orientation. */
    fun scanOptions(): ScanOptions = ScanOptions()
        .setDesiredBarcodeFormats("QR_CODE")
        .setBeepEnabled(false)
        .setOrientationLocked(false)

    /** First start: which role this phone takes. */
    @Composable
    fun RoleChooser(onBridge: () -> Unit, onClient: () -> Unit) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.logo_mark), contentDescription = null, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.role_title), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Button(onClick = onBridge, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_bridge)) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onClient, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_client)) }
        }
    }

    /** A page of the other role: says so, with the way to choose the role again (compiled call form). */
    @Suppress("UNCHECKED_CAST")
    fun NotThisRole(onChoose: () -> Unit, composer: Composer, changed: Int) {
        val body: @Composable () -> Unit = {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.client_role_dialog_text), textAlign = TextAlign.Center)
                TextButton(onClick = onChoose) { Text(stringResource(R.string.client_settings_role_title)) }
            }
        }
        (body as (Composer, Int) -> Unit)(composer, changed)
    }
}

package app.zenvavan.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.ScreenBodies
import app.zenvavan.android.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** An update the server offers; tapping opens its download. */
@Composable
internal fun UpdateCard(info: AppUpdates.Info) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().clickable { context.startActivity(AppUpdates.downloadIntent(context, info)) }) {
        ListItem(
            headlineContent = { Text(stringResource(R.string.update_available_title, info.latest.orEmpty())) },
            supportingContent = { Text(info.message ?: stringResource(R.string.update_available_text)) },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        )
    }
}

/** Shown above the status while something the bridge needs is missing; the steps below say what. */
@Composable
internal fun SetupRequiredItem(onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.width(16.dp))
            Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

/** The bridge's state: paired phone, call audio engine, networks and SIMs. */
@Composable
internal fun StatusCard(state: AppState) {
    val bridge = state.bridge
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            if (bridge == null) {
                Text(stringResource(R.string.toast_turn_on_bridge), style = MaterialTheme.typography.titleMedium)
                return@Column
            }
            // A paired phone's name, or "not connected" while none is linked.
            Text(
                bridge.client ?: stringResource(R.string.ios_not_connected),
                style = MaterialTheme.typography.titleMedium,
            )
            if (bridge.client != null && !bridge.engine) {
                Text(stringResource(R.string.client_status_no_engine, bridge.client), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (line in bridge.networks + bridge.sims) {
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** What still has to be done, one row a step, each with its action (or a spinner while busy). */
@Composable
internal fun SetupCard(steps: List<SetupStep>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text(stringResource(R.string.setup_title), Modifier.padding(20.dp, 8.dp), style = MaterialTheme.typography.titleMedium)
            steps.forEachIndexed { i, step ->
                if (i > 0) HorizontalDivider()
                SetupStepRow(step)
            }
        }
    }
}

@Composable
private fun SetupStepRow(step: SetupStep) {
    Row(Modifier.padding(20.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(step.title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(step.detail), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(12.dp))
        if (step.busy) CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 3.dp)
        else FilledTonalButton(step.onAction, content = ActionButtonText(step))
    }
}

/** The next call audio step; where the walkthrough has a page for it, a link opens that page. */
@Composable
internal fun AudioSetupCard(setup: AudioSetup, onStep: (Int) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        SetupStepRow(setup.step)
        setup.index?.let { index ->
            TextButton({ onStep(index) }, Modifier.padding(start = 8.dp)) { Text(stringResource(R.string.screen_guide)) }
        }
    }
}

/**
 * Pairing: the code a second phone scans (the pairing link with this phone's key, addresses and
 * name), how other devices find this phone, and the networks they can reach it on, drawn by the
 * compiled pairing card.
 */
@Composable
internal fun PairingCard(state: AppState) {
    val link = Uri.Builder().scheme("zenvavan").authority("pair").appendQueryParameter("key", state.pairingKey)
        .appendQueryParameter("host", state.hosts.joinToString(",")).appendQueryParameter("name", Build.MODEL).build().toString()
    val code = remember(link) { qrCode(link) }
    Card(Modifier.fillMaxWidth()) {
        ScreenBodies(state.bridge?.networks.orEmpty(), state, link, code, 5).invoke(this, currentComposer, 0)
    }
}

/** [text] as a QR code, black on white. */
private fun qrCode(text: String): ImageBitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 440, 440)
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** The advanced page's call audio switch: whether this phone's microphone is muted during calls. */
@Composable
internal fun HomeGroupContent(state: AppState) {
    val setter = PrefSetter(state, 2)
    SwitchRow(stringResource(R.string.advanced_mute_mic), "", state.muteMic) { setter(it) }
}

/** The signed-in account's row under the subscription card; [onAccount] opens the account page. */
@Composable
internal fun SettingsGroupContent(state: AppState, onAccount: () -> Unit) {
    LinkRow(stringResource(R.string.account_signed_in_as), state.account.tel.orEmpty(), onAccount)
}

/** The audio tests: each runs on the engine through the bridge, which reports in the log. */
@Composable
internal fun AudioTests(state: AppState, onTestCapture: () -> Unit, onTestInject: () -> Unit) {
    Group {
        Column {
            TestRow(stringResource(R.string.advanced_capture), onTestCapture)
            TestRow(stringResource(R.string.advanced_inject), onTestInject)
        }
    }
}

@Composable
private fun TestRow(title: String, onTest: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { TextButton(onTest) { Text(stringResource(R.string.advanced_test)) } },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    )
}

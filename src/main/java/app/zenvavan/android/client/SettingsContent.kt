/*
 * Shows the connection settings as rows split by dividers, all read from `ClientPrefs`. The rows
 * show the network hosts and the keep-awake switch, and open the delivery log. They also
 * disconnect or reconnect and start forgetting the device. Each row's action goes to a callback, a
 * `MainActivity` hook, a service toggle or the shared `state` flag.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.zenvavan.android.MainActivity
import app.zenvavan.android.R

// The connection settings, as an iOS-style group of rows.
internal class SettingsContent(
    private val flow: ClientPrefs,
    private val context: Context,
    private val onDelivery: () -> Unit,
    private val colors: IosColors,
    private val forgetName: String,
    private val state: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The configured networks are joined with commas. If there are none, it falls back to the
        // client link's host, and then to a dash.
        val host = flow.networks.joinToString(", ") .ifEmpty {
            Client.link?.host ?: "—"
        }
        GroupRow(title = stringResource(R.string.ios_network), secondary = host)
        RowDivider()
        // keep_awake is a SharedPreferences key; it is on by default.
        val keepAwake = flow.block.getBoolean("keep_awake", true)
        // The switch shows the stored value.
        ToggleRow(
            title = stringResource(R.string.client_settings_awake_title),
            checked = keepAwake,
            onChange = { MainActivity.onKeepAwake(flow, context, it) },
        )
        RowDivider()
        GroupRow(
            title = stringResource(R.string.ios_delivery_log),
            chevron = true, onClick = onDelivery,
        )
        RowDivider()
        // Only one of the two rows shows, chosen by `flow.enabled`. Disconnect passes 0 to the
        // toggle and Reconnect passes 1.
        if (flow.enabled) GroupRow(
            title = stringResource(R.string.ios_disconnect), tint = colors.red,
            onClick = ClientSettingsServiceToggle(flow, context, 0),
        ) else GroupRow(
            title = stringResource(R.string.ios_reconnect), tint = colors.brand,
            onClick = ClientSettingsServiceToggle(flow, context, 1),
        )
        RowDivider()
        // Forgetting the device asks for confirmation first.
        GroupRow(
            title = stringResource(R.string.client_settings_forget_title, forgetName),
            tint = colors.red,
            onClick = {
                state.value = true
            },
        )
    }
}

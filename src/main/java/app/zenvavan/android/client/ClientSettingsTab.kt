package app.zenvavan.android.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.R

/** The language tags the settings offer, in the order of their labels: system default, English, Persian. */
internal val LANGUAGES = listOf("", "en", "fa")

/**
 * The client's settings: the link's state and the pairing scan, then (while paired) the
 * connection, find my phone, default SIM, filters, alerts and hidden texts; language and role last.
 * [language] is the chosen language tag; [onLanguage] gets an index into [LANGUAGES]; [onScan]
 * scans a pairing code, [onFilters] and [onLog] open those pages, [onRole] gives up this role.
 */
@Composable
fun PhoneKey.SettingsTab(version: Int, inset: PaddingValues, language: String, onLanguage: (Int) -> Unit,
    onScan: () -> Unit, onFilters: () -> Unit, onLog: () -> Unit, onRole: () -> Unit) {
    val c = ios()
    val ctx = LocalContext.current
    val flow = Client.prefs
    val forget = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().background(c.grouped), contentPadding = inset) {
        item {
            FixedLabelContent(c, 9)(this, currentComposer, 0)
            Box(Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.Center) { StatusPill(version) }
        }
        item {
            GroupCard { ConnectionHeaderContent(flow, c, onScan, PhoneKey.peer(), ctx)(currentComposer, 0) }
            SectionFooter(stringResource(if (flow.paired) R.string.ios_scan_footer else R.string.ios_scan_detail))
        }
        if (flow.paired) {
            item {
                SectionHeader(PhoneKey.peer())
                GroupCard {
                    SettingsContent(flow, ctx, onLog, c, PhoneKey.peer(), forget)()
                }
                SectionFooter(stringResource(R.string.client_settings_awake_detail))
            }
            if ("find" in ClientSync.features) item {
                GroupCard { TitleOrRingContent(PhoneKey.peer(), c)(currentComposer, 0) }
            }
            if (Client.sims.size > 1) item { ClientSettingsFooterItem(flow, 0)(this) }
            item {
                GroupCard { GroupRow(stringResource(R.string.client_block), chevron = true, onClick = onFilters) }
                SectionFooter(stringResource(R.string.client_filters_spam_detail))
            }
            item { ClientSettingsFooterItem(flow, 1)(this) }
            item { ClientSettingsFooterItem(flow, 2)(this) }
        }
        item {
            SectionHeader(stringResource(R.string.settings_language))
            GroupCard {
                Segmented(listOf(stringResource(R.string.language_system), stringResource(R.string.language_english), stringResource(R.string.language_persian)),
                    LANGUAGES.indexOf(language).coerceAtLeast(0), onLanguage, Modifier.fillMaxWidth().padding(12.dp))
            }
            GroupCard(Modifier.padding(top = 24.dp)) { GroupRow(stringResource(R.string.client_settings_role_title), tint = c.red, onClick = onRole) }
        }
        item { FixedLabelContent(c, 10)(this, currentComposer, 0) }
    }
    if (forget.value) AlertDialog(
        onDismissRequest = { forget.value = false },
        confirmButton = { TextButton({ forget.value = false; ClientSettingsServiceToggle(flow, ctx, 0)(); flow.forget(); Client.changed() }) {
            Text(stringResource(R.string.client_forget_dialog_confirm), color = c.red) } },
        dismissButton = { TextButton({ forget.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.client_settings_forget_title, PhoneKey.peer())) },
        text = { Text(stringResource(R.string.client_forget_dialog_text)) },
    )
}

/** Texts that only the delivery log of this phone's link tells: its last lines, newest last. */
@Composable
fun LogScreen(onBack: () -> Unit) {
    val c = ios()
    val lines = remember { synchronized(Client.lines) { Client.lines.toList() } }
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().background(c.background)) {
        SubBar({ Text(stringResource(R.string.ios_delivery_log), color = c.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            items(lines) { Text(it, color = c.secondary, fontSize = 12.sp) }
        }
    }
}

/** The blocked numbers, each with its unblock item; the bridge keeps the list. */
@Composable
fun BlockedScreen(version: Int, onBack: () -> Unit) {
    val c = ios()
    val blocked = PhoneKey.filtersFrom(Client.store.filters).blocked
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().background(c.grouped)) {
        SubBar({ Text(stringResource(R.string.client_block), color = c.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, onBack)
        if (blocked.isNotEmpty()) GroupCard(Modifier.padding(top = 16.dp)) {
            blocked.forEachIndexed { i, number ->
                if (i > 0) RowDivider()
                GroupRow(number, stringResource(R.string.client_unblock), onClick = { PhoneKey.filtersFrom(Client.store.filters).setBlocked(number, false) })
            }
        }
    }
}

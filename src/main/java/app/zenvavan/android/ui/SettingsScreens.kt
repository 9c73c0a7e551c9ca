/*
 * Builds the settings and advanced pages as Compose lazy lists of card groups, each made from
 * shared switch and link rows. SettingsScreen owns two remembered dialog flags. MoreGroup only
 * raises them, and the dialogs drawn after the list read them and lower them on confirm, pick or
 * dismiss. Every real action goes out through a callback the caller passes in, while the rows read
 * AppState directly. MethodPicker shifts list positions by one so that index -1 can stand for the
 * automatic choice.
 */
package app.zenvavan.android.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.zenvavan.android.R

@Composable
fun SettingsScreen(
    state: AppState,
    padding: PaddingValues,
    onEnabled: (Boolean) -> Unit,
    onNewCode: () -> Unit,
    onAdvanced: () -> Unit,
    language: String?,
    onLanguage: (String) -> Unit,
    onTestWake: () -> Unit,
) {
    // The flags live here rather than in MoreGroup, so the dialogs are drawn outside the lazy
    // list. Plain remember means they reset if the activity is recreated.
    val showNewCode = remember { mutableStateOf(false) }
    val showLanguage = remember { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each group is its own item, so the 12 dp spacing falls between groups while the rows
        // inside a group sit together.
        item { EnabledGroup(state, onEnabled) }
        item { WakeGroup(state, onTestWake) }
        item { SettingsInfo() }
        item { MoreGroup(language, onAdvanced, showNewCode, showLanguage) }
        item { SettingsFooter() }
    }
    // Only the confirm button calls onNewCode, and it hides the dialog first. Dismissing or
    // cancelling just clears the flag.
    if (showNewCode.value) {
        AlertDialog(
            onDismissRequest = { showNewCode.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showNewCode.value = false
                    onNewCode()
                }) { Text(stringResource(R.string.new_code_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showNewCode.value = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.new_code_title)) },
            text = { Text(stringResource(R.string.new_code_message)) },
        )
    }
    // The dialog needs both the flag and a non-null language. With a null language, the row that
    // raises the flag is not drawn either.
    if (showLanguage.value && language != null) {
        AlertDialog(
            onDismissRequest = { showLanguage.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showLanguage.value = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.settings_language)) },
            text = {
                Column(Modifier.selectableGroup()) {
                    // Rows follow the order of LANGUAGES, and the radio mark is set where a tag
                    // equals the current language.
                    for (lang in LANGUAGES) {
                        // The RadioButton has no onClick of its own, so the row's selectable
                        // modifier takes every tap and announces the row as a radio button.
                        ListItem(
                            headlineContent = { Text(languageName(lang)) },
                            modifier = Modifier.selectable(
                                selected = lang == language,
                                role = Role.RadioButton,
                                onClick = {
                                    showLanguage.value = false
                                    if (lang != language) onLanguage(lang)
                                },
                            ),
                            leadingContent = { RadioButton(selected = lang == language, onClick = null) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            },
        )
    }
}

@Composable
fun AdvancedScreen(
    state: AppState,
    padding: PaddingValues,
    onTestCapture: () -> Unit,
    onTestInject: () -> Unit,
    onShareReport: () -> Unit,
    onCopyAdb: () -> Unit,
) {
    // Uses the same paddings and spacing as SettingsScreen so both pages line up, while the list
    // content comes from HomeListContent built with the four callbacks.
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = HomeListContent(state, onTestCapture, onTestInject, onShareReport, onCopyAdb) as LazyListScope.() -> Unit,
    )
}

/**
 * Each tag is compared with the current language by equality and labelled by languageName.
 */
val LANGUAGES = listOf("", "en", "fa")

/**
 * Any tag other than "en" or "fa" gets the system-language label.
 */
@Composable
fun languageName(tag: String): String = when (tag) {
    "en" -> stringResource(R.string.language_english)
    "fa" -> stringResource(R.string.language_persian)
    else -> stringResource(R.string.language_system)
}

/** A rounded list group: related rows sit together on one surface. */
@Composable
internal fun Group(content: @Composable () -> Unit) {
    // The rows give their ListItems the same surfaceContainer colour as this card, so a group
    // reads as one surface.
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { content() }
}

@Composable
fun SwitchRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row sends the flipped value through onChange, the same callback the
    // Switch uses. The row never changes checked itself; it only shows what it is given.
    ListItem(
        modifier = Modifier.clickable { onChange(!checked) },
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    )
}

@Composable
fun LinkRow(title: String, detail: String, onClick: () -> Unit) {
    // The chevron has a null content description, so accessibility services read only the title
    // and detail.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = { Icon(Icons.Filled.ChevronRight, null) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    )
}

/** Picks a method from a numbered list; index -1 stands for the automatic choice. */
@Composable
internal fun MethodPicker(title: String, methods: List<String>, index: Int, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Option 0 is the automatic choice, and method i sits at i + 1 with a 1-based label. For
    // example, methods [A, B] give Auto, "1. A", "2. B".
    val options = listOf(stringResource(R.string.audio_method_auto)) +
        methods.mapIndexed { i, name -> "${i + 1}. $name" }
    Column {
        Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            // index + 1 maps -1 to the automatic option. An index outside -1 to methods.size - 1
            // throws out of bounds.
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text(options[index + 1]) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Picking closes the menu and reports i - 1, so the first option sends -1 and "2.
                // B" sends 1.
                options.forEachIndexed { i, option -> DropdownMenuItem({ Text(option) }, { open = false; onPick(i - 1) }) }
            }
        }
    }
}

/** The bridge's on switch: whether it runs and starts again after the phone restarts. */
@Composable
private fun EnabledGroup(state: AppState, onEnabled: (Boolean) -> Unit) {
    // The switch shows state.enabled and hands changes to onEnabled. It only moves once the caller
    // updates that state.
    Group { SwitchRow(stringResource(R.string.app_name), stringResource(R.string.tagline), state.enabled, onEnabled) }
}

/** The iPhone wake test; the relay's answer, once there is one, stands under the title. */
@Composable
private fun WakeGroup(state: AppState, onTestWake: () -> Unit) {
    // orEmpty shows a blank detail line while wakeTest is still null.
    Group { LinkRow(stringResource(R.string.wake_test_title), state.wakeTest.orEmpty(), onTestWake) }
}

/** The app's page in the system settings, where its permissions are granted. */
@Composable
private fun SettingsInfo() {
    val context = LocalContext.current
    Group {
        LinkRow(stringResource(R.string.screen_settings), stringResource(R.string.permissions_open_settings)) {
            // The package: URI with this app's own package name makes the system open this app's
            // details page, started from the composition's context.
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
        }
    }
}

/** New pairing code and language only raise their dialogs' flags; Advanced opens its page. */
@Composable
private fun MoreGroup(language: String?, onAdvanced: () -> Unit, showNewCode: MutableState<Boolean>, showLanguage: MutableState<Boolean>) {
    Group { MoreRows(language, onAdvanced, showNewCode, showLanguage) }
}

/** The more group's rows: a new pairing code, the language (API 33 and up) and the advanced page. */
@Composable
internal fun MoreRows(language: String?, onAdvanced: () -> Unit, showNewCode: MutableState<Boolean>, showLanguage: MutableState<Boolean>) {
        Column {
            // Only raises the flag. SettingsScreen then shows the confirmation dialog, which is
            // where onNewCode is called.
            LinkRow(stringResource(R.string.new_code_dialog_title), stringResource(R.string.new_code_dialog_text)) { showNewCode.value = true }
            // Below API 33 there is no per-app language, and language is null.
            if (language != null) {
                LinkRow(stringResource(R.string.settings_language_title), languageName(language)) { showLanguage.value = true }
            }
            // Passes an empty detail, so this row shows only its title and chevron.
            LinkRow(stringResource(R.string.screen_advanced), "", onAdvanced)
        }
}

@Composable
private fun SettingsFooter() {
    // about_line is formatted with three arguments in order: the app name, the version text and
    // the tagline.
    Text(
        stringResource(R.string.about_line, stringResource(R.string.app_name), "1.0.16", stringResource(R.string.tagline)),
        Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The report and adb-command links of the advanced page. */
@Composable
internal fun ReportGroup(onShareReport: () -> Unit, onCopyAdb: () -> Unit) {
    // Both links share one card and pass their callbacks straight through. Nothing here holds any
    // state.
    Group { Column { LinkRow(stringResource(R.string.report_share_chooser), "", onShareReport); LinkRow(stringResource(R.string.advanced_copy_adb), "", onCopyAdb) } }
}

/** The advanced page's security summary: its body is not in the sources, so it shows nothing. */
@Composable
internal fun SecuritySummaryItem() {}

/** One line of the bridge's log. */
@Composable
internal fun LogLine(line: String) = Text(line, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)

/*
 * Builds the client's call screen: a switch between a dial keypad and a list of recent calls, the
 * row drawn for each recent call, and a helper that turns a call time into a short label. CallsTab
 * keeps the chosen segment and picks which content to draw. The keypad keeps the typed digits and
 * SIM choice locally and hands them to Client.dial, while recents load from Client.store and
 * reload when the store's version changes. Contact names and ids are fetched asynchronously
 * through produceState, so they stay null until the store answers. A recent row opens a contact's
 * history through the id the store finds for its number.
 */
package app.zenvavan.android.client

import android.content.ClipData
import android.content.ClipboardManager
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.R
import kotlinx.coroutines.launch

/**
 * Keys without an entry (1, *, #) get no letter line, because the lookup at the key label returns
 * null for them; '0' shows "+" because long-pressing 0 types a plus.
 */
val LETTERS = mapOf(
    '2' to "ABC", '3' to "DEF", '4' to "GHI", '5' to "JKL",
    '6' to "MNO", '7' to "PQRS", '8' to "TUV", '9' to "WXYZ", '0' to "+"
)

// --- Calls (Keypad / Recents) ---

@Composable
fun CallsTab(height: Int, inset: PaddingValues, onOpen: (Long) -> Unit) {
    // Read once here and passed down, so the keypad or list can pad itself above the bottom system
    // bar.
    val bottom = inset.calculateBottomPadding()
    // 0 is the keypad and 1 is recents, matching the label order given to Segmented;
    // rememberSaveable keeps the choice across configuration changes.
    var segment by rememberSaveable { mutableIntStateOf(0) }
    // Click callbacks are not coroutines, so the suspending contact lookup for a recent call is
    // launched in this scope.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = inset.calculateTopPadding()),
        horizontalAlignment = Alignment.Start
    ) {
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            StatusPill(height)
        }
        // The callback writes the tapped index straight back into segment, which switches the
        // content below on the next composition.
        Segmented(
            listOf(stringResource(R.string.ios_keypad), stringResource(R.string.ios_recents)),
            segment,
            { segment = it },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        )
        // The keypad branch gets a filling layout weight of 1, so it takes all the height left
        // under the pill and the switch.
        if (segment == 0) {
            KeypadOrRecentsContent(height, LayoutWeightElement(1f, true), bottom.value, 0)(currentComposer, 0)
        } else {
            // A recent call opens the history of the contact that has its number.
            KeypadOrRecentsContent(height, bottom.value, { entry: CallEntry ->
                scope.launch { Client.store.contactIdFor(entry.number)?.let(onOpen) }
            }, 0, 1)(currentComposer, 0)
        }
    }
}

@Composable
fun Keypad(height: Int, modifier: Modifier, bottom: Dp) {
    val c = ios()
    val ctx = LocalContext.current
    // Only the keys, the paste filter and the backspace button change digits; it is saved, so a
    // half-typed number survives recreation.
    var digits by rememberSaveable { mutableStateOf("") }
    // Remembered but not saved, so after recreation it starts again from the preferred SIM; null
    // means no SIM has been chosen.
    var simId by remember { mutableStateOf(Client.prefs.preferredSim) }
    // Reruns when digits changes or height crosses a multiple of 10 (800 and 809 both give 80);
    // the previous name stays shown until the new lookup assigns its result.
    val contactName by produceState<String?>(null, digits, height / 10) {
        value = Client.store.contactName(digits)
    }
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = bottom),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Opened by a long press on the number display; it offers paste, and copy when there are
        // digits.
        var showMenu by remember { mutableStateOf(false) }
        Box(Modifier, Alignment.TopStart) {
            // The empty onClick leaves plain taps doing nothing, so only the long press acts.
            Column(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onLongClick = { showMenu = true }, onClick = {}),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The font drops from 42 to 32 sp once there are 14 or more characters;
                // left-to-right direction keeps the number in order in right-to-left locales.
                Text(
                    digits,
                    color = c.label,
                    fontSize = if (digits.length > 13) 32.sp else 42.sp,
                    maxLines = 1,
                    style = TextStyle(textDirection = TextDirection.Ltr)
                )
                // An empty Text still takes one line, so the layout does not jump when a name
                // appears or disappears.
                Text(contactName ?: "", color = c.secondary, fontSize = 17.sp)
            }
            DropdownMenu(showMenu, { showMenu = false }) {
                // May be null; every use below is a safe call, so without the service paste yields
                // an empty number and copy does nothing.
                val clipboard = ctx.getSystemService(ClipboardManager::class.java)
                // Paste replaces the digits rather than appending, e.g. "+1 (555) 010-2000"
                // becomes "+15550102000" after the filter.
                DropdownMenuItem(
                    text = { Text(stringResource(android.R.string.paste)) },
                    onClick = {
                        showMenu = false
                        val clip = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
                        val pasted = clip?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
                        // Keep only characters the keypad itself can produce
                        digits = pasted.filter { it.isDigit() || it in "+*#" }
                    }
                )
                // Copy is offered only when there is something to copy.
                if (digits.isNotEmpty()) {
                    DropdownMenuItem(
                        text = { Text(stringResource(android.R.string.copy)) },
                        onClick = {
                            showMenu = false
                            clipboard?.setPrimaryClip(ClipData.newPlainText(null, digits))
                        }
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            // Each string is one keypad row and each character one key, giving the usual four rows
            // of three.
            listOf("123", "456", "789", "*0#").forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
                    // Long-pressing 0 types '+', and long-pressing any other key types the key
                    // itself, just like a tap.
                    row.forEach { key ->
                        Box(
                            Modifier
                                .size(78.dp)
                                .clip(CircleShape)
                                .background(c.key)
                                .combinedClickable(
                                    onLongClick = { digits += if (key == '0') '+' else key },
                                    onClick = { digits += key }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$key", color = c.label, fontSize = 34.sp)
                                // Only keys present in LETTERS get the small letter line.
                                LETTERS[key]?.let {
                                    Text(it, color = c.secondary, fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The SIM switch appears only with two or more SIMs; with one, simId is passed to dialing
        // unchanged.
        if (Client.sims.size > 1) {
            // Fall back to the first SIM when the preferred slot is unset or no longer present
            val selected = simId?.takeIf { id -> Client.sims.any { it.slot == id } } ?: Client.sims.first().slot
            // Labels are 1-based, so slot 0 shows as 1, and use the SIM's name, or its carrier
            // when the name is empty.
            val labels = Client.sims.map {
                stringResource(R.string.ios_sim_label, it.slot + 1, it.name.ifEmpty { it.carrier })
            }
            // Turns the selected slot into its position in the list, which is what Segmented
            // highlights.
            val index = Client.sims.indexOfFirst { it.slot == selected }.coerceAtLeast(0)
            // Tapping stores the slot, not the index; until a tap, simId keeps its first value
            // even when the highlight has fallen back to the first SIM.
            Segmented(labels, index, { simId = Client.sims[it].slot }, Modifier.padding(horizontal = 40.dp))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // This spacer and the equally weighted backspace box on the right keep the dial button
            // centered.
            Spacer(Modifier.weight(1f))
            // Dialing needs digits, a connected client and no current connection.
            val canDial = digits.isNotEmpty() && Client.connected && Client.connection == null
            // Dimmed to 0.4 only when digits exist but dialing is blocked; with no digits it stays
            // fully opaque, even though it is disabled.
            Box(
                Modifier
                    .size(78.dp)
                    .alpha(if (!canDial && digits.isNotEmpty()) 0.4f else 1f)
                    .clip(CircleShape)
                    .background(c.green)
                    .clickable(enabled = canDial) { Client.dial(ctx, digits, simId) },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Call, stringResource(R.string.client_dial_button), Modifier.size(36.dp), tint = Color.White)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                if (digits.isNotEmpty()) {
                    // Tap removes the last character and a long press clears the whole number; the
                    // button shows only while there are digits.
                    Icon(
                        Icons.AutoMirrored.Filled.Backspace,
                        null,
                        Modifier
                            .size(34.dp)
                            .combinedClickable(onLongClick = { digits = "" }, onClick = { digits = digits.dropLast(1) }),
                        tint = c.brand.copy(alpha = 0.6f)
                    )
                }
            }
        }
    }
}

@Composable
@JvmName("RecentRowContent")
fun RecentRow(height: Int, entry: CallEntry, onOpen: (Long) -> Unit, onPickSim: (String) -> Unit) {
    val c = ios()
    val ctx = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    val number = entry.number
    val name = entry.name
    val type = entry.type
    // Looked up again when the number changes or when this row recomposes with a new store
    // version, so contacts added later become reachable.
    val contactId by produceState<Long?>(null, number, Client.store.version.get()) {
        value = Client.store.contactIdFor(entry.number)
    }
    val missed = type == "missed"
    // Any type other than out, rejected or missed, incoming included, gets the callback icon.
    val icon = when (type) {
        "out" -> Icons.Filled.PhoneForwarded
        "rejected" -> Icons.Filled.PhoneDisabled
        "missed" -> Icons.Filled.CallEnd
        else -> Icons.Filled.PhoneCallback
    }
    // A row without a number is neither tappable nor long-pressable; a tap dials at once on the
    // SIM the call used.
    Column(
        Modifier.combinedClickable(
            enabled = number.isNotEmpty(),
            onLongClick = { showMenu = true },
            onClick = { Client.dial(ctx, entry.number, entry.sim) }
        )
    ) {
        if (number.isNotEmpty()) {
            // The dial item here leaves the SIM choice to onPickSim instead of reusing the call's
            // SIM.
            DropdownMenu(showMenu, { showMenu = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.client_dial_button)) },
                    onClick = {
                        showMenu = false
                        onPickSim(entry.number)
                    }
                )
                // Does nothing while contactId is null, either because the lookup is still running
                // or because no contact has this number.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.client_action_history)) },
                    onClick = {
                        showMenu = false
                        contactId?.let(onOpen)
                    }
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both missed and rejected calls get a red icon, but only missed calls also get a red
            // title.
            Icon(
                icon,
                null,
                Modifier.size(24.dp),
                tint = if (missed || type == "rejected") c.red else c.secondary
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                // The contact name comes first, then the number, then the unknown-caller text when
                // the number is empty.
                val title = name ?: if (number.isEmpty()) stringResource(R.string.client_call_unknown) else number
                Text(
                    title,
                    color = if (missed) c.red else c.label,
                    fontSize = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(textDirection = TextDirection.Content)
                )
                // The number gets its own line only under a name, so it is never shown twice.
                if (name != null) {
                    Text(
                        entry.number,
                        color = c.secondary,
                        fontSize = 15.sp,
                        style = TextStyle(textDirection = TextDirection.Ltr)
                    )
                }
            }
            SimBadge(entry.sim)
            Spacer(Modifier.width(12.dp))
            Text(relativeTime(entry.time), color = c.secondary, fontSize = 17.sp)
            // The info button, like the row menu, exists only for entries with a number, and it
            // opens the same history as the menu.
            if (number.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Outlined.Info,
                    stringResource(R.string.client_action_history),
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable { contactId?.let(onOpen) }
                        .padding(8.dp),
                    tint = c.brand
                )
            }
        }
        RowDivider(60.dp)
    }
}

@Composable
fun Recents(height: Int, bottom: Dp, onOpen: (CallEntry) -> Unit) {
    // Null until the first load, and the early return draws nothing meanwhile, so the empty state
    // cannot flash; the load reruns on a new store version or when height crosses a multiple of
    // 30.
    val entries = produceState<List<CallEntry>?>(null, Client.store.version.get(), height / 30) {
        value = Client.store.recentCalls()
    }.value ?: return
    // Reached only after a load that found no calls.
    if (entries.isEmpty()) {
        EmptyState(Icons.Filled.Call, stringResource(R.string.ios_no_recents), stringResource(R.string.ios_no_recents_detail))
        return
    }
    // Holds the number waiting for a SIM choice, or null when none is pending; it is handed to the
    // list so rows can set it.
    val pendingSimPick = remember { mutableStateOf<Any?>(null) }
    Refreshable { CallsListBox(bottom.value, entries, height, onOpen, pendingSimPick)(this as BoxScopeInstance, currentComposer, 0) }
    // The state is typed Any? and cast to String? here; the dismiss callback resets it to null.
    SimChooserDialog(pendingSimPick.value as String?) { pendingSimPick.value = null }
}

/** Keypad in the compiled call form: the bottom inset as raw dp. */
fun Keypad_TDGSqEk(height: Int, modifier: Modifier, bottom: Float, composer: Composer, changed: Int) =
    composer.call { Keypad(height, modifier, bottom.dp) }

/** Recents in the compiled call form: the bottom inset as raw dp. */
fun Recents_rAjV9yQ(height: Int, bottom: Float, onOpen: (CallEntry) -> Unit, composer: Composer, changed: Int) =
    composer.call { Recents(height, bottom.dp, onOpen) }

/** RecentRow in the compiled call form, as the recents list's items call it: the history opens by the call's entry. */
fun RecentRow(height: Int, entry: CallEntry, onOpen: (CallEntry) -> Unit, onPickSim: (Any?) -> Any?, composer: Composer, changed: Int) =
    composer.call { RecentRow(height, entry, { onOpen(entry) }) { onPickSim(it) } }

/**
 * Picks the coarsest label that still fits the call's age: a time, "yesterday", a weekday, or a
 * numeric date.
 */
fun relativeTime(time: Long): String {
    val app = Client.app
    val now = System.currentTimeMillis()
    // Calls from today show only their time of day.
    if (DateUtils.isToday(time)) {
        return DateUtils.formatDateTime(app, time, DateUtils.FORMAT_SHOW_TIME)
    }
    // Adding one day moves a time from yesterday into today, e.g. 23:00 yesterday becomes 23:00
    // today, so this holds only for yesterday's calls.
    if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
        return app.getString(R.string.ios_yesterday)
    }
    // Within the last six days: show the weekday only
    if (now - time < 6 * DateUtils.DAY_IN_MILLIS) {
        // Counted in elapsed milliseconds, not calendar days; a call from three days ago shows
        // only its weekday name.
        return DateUtils.formatDateTime(app, time, DateUtils.FORMAT_SHOW_WEEKDAY)
    }
    // Anything older shows a numeric date without the time.
    return DateUtils.formatDateTime(app, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
}

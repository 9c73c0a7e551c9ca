/*
 * Defines the shared look of the client screens: two colour palettes and a set of composables for
 * grouped lists, toggles, search, navigation bars, segmented controls, the tab bar, the status
 * pill, avatars and empty states. Every composable gets its colours from ios(), which picks Dark
 * or Light from the current configuration's night-mode bits. SimBadge, StatusPill and
 * BlockMenuItem read the shared Client object directly (connection flags, SIM list, signal,
 * battery, stored filters) instead of taking those values as parameters, so what they show depends
 * on that state. Refreshable calls ClientSync's refresh by default and clears its own indicator on
 * a timer rather than waiting for the refresh to finish.
 */
package app.zenvavan.android.client

import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.geometry.Offset

import app.zenvavan.android.R
import app.zenvavan.android.ui.Brand

import kotlinx.coroutines.delay

/**
 * Light palette, built from positional arguments, so the order has to match the IosColors
 * parameter order exactly; its first argument is false here and true in Dark.
 */
internal val Light = IosColors(
    false,
    Color.White,
    Color(0xFFF2F2F7),
    Color.White,
    Color(0xFFEEEEF0),
    Color(0xFFE5E5EA),
    Color(0xFFD8D8DC),
    Color.Black,
    Color(0xFF8A8A8E),
    Color(0xFFC4C4C7),
    Brand.Primary,
    Color(0xFFFF3B30),
    Color(0xFF34C759),
    Color(0xFFFF9500),
    Color(0xFFE9E9EB),
    Color(0xF7FBFBFD),
)

/**
 * Dark counterpart of Light, with the same positional order; each entry takes the slot of the
 * Light colour in the same position.
 */
internal val Dark = IosColors(
    true,
    Color.Black,
    Color.Black,
    Color(0xFF1C1C1E),
    Color(0xFF242426),
    Color(0xFF333336),
    Color(0xFF38383A),
    Color.White,
    Color(0xFF98989F),
    Color(0xFF48484A),
    Color(0xFFB78CFF),
    Color(0xFFFF453A),
    Color(0xFF30D158),
    Color(0xFFFF9F0A),
    Color(0xFF26252A),
    Color(0xF21C1C1E),
)

/**
 * Offset.Infinite as the end point makes the gradient run from the top-start corner to the
 * opposite corner of whatever area it fills, so the same brush fits avatars of any size.
 */
internal val BrandGradient = Brush.linearGradient(
    listOf(Brand.Indigo, Brand.Primary, Brand.Magenta),
    Offset.Zero, Offset.Infinite,
)

@Composable
internal fun SectionHeader(text: String) {
    // Semibold secondary-colour caption placed above a group; it has no end padding, so long text
    // runs to the right edge.
    Text(
        text, color = ios().secondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 22.dp, bottom = 8.dp),
    )
}

@Composable
internal fun SectionFooter(text: String) {
    // Smaller secondary-colour note placed below a group; it has top padding only, so the caller
    // supplies any space beneath it.
    Text(
        text, color = ios().secondary, fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 8.dp),
    )
}

@Composable
internal fun GroupCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Order matters: the 16dp padding comes before clip and background, so the margin stays
    // outside the rounded 26dp card; putting background first would paint the margin too.
    Column(
        modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(ios().card),
    ) { content() }
}

@Composable
internal fun RowDivider(indent: Dp = 20.dp) {
    // The default 20dp indent matches GroupRow's horizontal padding, so the hairline starts under
    // the row text; for rows with an icon, 62dp (20 padding + 26 icon + 16 spacer) lines it up
    // with the title.
    HorizontalDivider(Modifier.padding(start = indent, end = 20.dp), 0.5.dp, ios().separator)
}

@Composable
internal fun GroupRow(
    title: String, secondary: String? = null, tint: Color = ios().label,
    icon: ImageVector? = null, chevron: Boolean = false, onClick: (() -> Unit)? = null,
) {
    // A row is clickable only when onClick is non-null, so rows without an action give no touch
    // feedback; the title takes the remaining width, pushing the secondary text and chevron to the
    // end.
    val c = ios()
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 54.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // tint colours both this icon and the title, so passing c.red gives a fully red
            // destructive row.
            Icon(icon, null, Modifier.size(26.dp), tint)
            Spacer(Modifier.width(16.dp))
        }
        Text(title, color = tint, fontSize = 17.sp, modifier = Modifier.weight(1f))
        // Secondary text is limited to one line and ellipsized, so a long value cannot push the
        // chevron off the row.
        if (secondary != null) Text(
            secondary, color = c.secondary, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp),
        )
        if (chevron) Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.padding(start = 4.dp), c.tertiary)
    }
}

@Composable
internal fun ToggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row keeps no state of its own: tapping the row calls onChange(!checked) and the Switch
    // calls onChange directly, so the switch only moves if the caller updates checked.
    val c = ios()
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }
            .heightIn(min = 54.dp).padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = c.label, fontSize = 17.sp, modifier = Modifier.weight(1f))
        Switch(
            checked, onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = c.brand, checkedBorderColor = c.brand,
                uncheckedThumbColor = Color.White, uncheckedTrackColor = c.fill, uncheckedBorderColor = c.fill,
            ),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Refreshable(
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = ClientSync::refresh,
    content: @Composable BoxScope.() -> Unit,
) {
    // The refreshing flag is local and not tied to when onRefresh finishes; it only drives the
    // indicator.
    var refreshing by remember { mutableStateOf(false) }
    // Hide the indicator again shortly after a pull.
    LaunchedEffect(refreshing) {
        if (refreshing) {
            delay(1_000)
            refreshing = false
        }
    }
    // refreshing is set before onRefresh runs, so the timer starts even if onRefresh returns at
    // once.
    PullToRefreshBox(refreshing, { refreshing = true; onRefresh() }, modifier, content = content)
}

/** Rounded search capsule with a placeholder while empty. */
@Composable
internal fun SearchField(value: String, onChange: (String) -> Unit, modifier: Modifier) {
    val c = ios()
    Row(
        modifier
            .clip(CircleShape).background(c.fill)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(22.dp), c.label)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder sits beneath the text field in the same Box and is only composed
            // while value is empty, so the first typed character hides it.
            if (value.isEmpty()) Text(stringResource(R.string.ios_search), color = c.secondary, fontSize = 17.sp)
            BasicTextField(
                value, onChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = c.label, fontSize = 17.sp, textDirection = TextDirection.Content),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                cursorBrush = SolidColor(c.brand),
            )
        }
    }
}

@Composable
internal fun BarButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The shadow is applied before clip so it is drawn outside the pill; in dark mode the pill
    // uses the card colour instead of white, and children are spaced 20dp apart.
    val c = ios()
    Row(
        Modifier
            .shadow(10.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.1f), spotColor = Color.Black.copy(alpha = 0.1f))
            .clip(CircleShape)
            .background(if (c.dark) c.card else Color.White)
            .clickable(onClick = onClick).heightIn(min = 48.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        content = content,
    )
}

/**
 * Sub-navigation bar: back pill at the start, the given content centred clear of the side buttons,
 * and optional trailing actions at the end.
 */
@Composable
internal fun SubBar(
    leading: @Composable () -> Unit,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = ios()
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).height(52.dp),
    ) {
        Box(Modifier.align(Alignment.CenterStart)) {
            // The back pill sits at CenterStart, which is the right edge in right-to-left layouts,
            // so the arrow glyph is swapped to keep it pointing toward that edge.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            BarButton(onBack) { Text(if (rtl) "›" else "‹", color = c.label, fontSize = 21.sp) }
        }
        // 72dp of padding on both sides keeps the centred content clear of the back pill and the
        // trailing actions, and keeps it truly centred.
        Box(Modifier.align(Alignment.Center).padding(horizontal = 72.dp)) { leading() }
        // Trailing actions are laid out in a Row pinned to the end edge; with the default empty
        // lambda nothing is drawn there.
        Row(Modifier.align(Alignment.CenterEnd), content = trailing)
    }
}

/** Pill-shaped segmented control; the selected segment is highlighted. */
@Composable
internal fun Segmented(items: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier) {
    val c = ios()
    Row(
        modifier.clip(CircleShape).background(c.fill).padding(3.dp),
    ) {
        // Every segment gets weight 1f, so segments are equal width whatever their label length; a
        // selected index outside the list highlights none.
        items.forEachIndexed { i, label ->
            val picked = i == selected
            Box(
                Modifier.weight(1f).clip(CircleShape)
                    .background(if (picked) (if (c.dark) Color(0xFF5A5A5E) else Color.White) else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 7.dp),
                Alignment.Center,
            ) {
                Text(
                    label, color = c.label, fontSize = 15.sp, maxLines = 1,
                    fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Bottom tab bar capsule with per-tab badge count or dot. */
@Composable
internal fun FloatingTabBar(tabs: List<TabItem>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier) {
    val c = ios()
    // Outer padding comes before the shadow so the capsule floats off the screen edge; clip,
    // background and border then shape the capsule, and the final 5dp insets the tabs.
    Row(
        modifier.padding(horizontal = 20.dp, vertical = 8.dp)
            .shadow(16.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.12f), spotColor = Color.Black.copy(alpha = 0.12f))
            .clip(CircleShape).background(c.bar)
            .border(0.5.dp, c.separator.copy(alpha = 0.6f), CircleShape)
            .padding(5.dp),
    ) {
        tabs.forEachIndexed { i, item ->
            val picked = i == selected
            Column(
                Modifier.weight(1f).clip(CircleShape)
                    .background(if (picked) c.fill else Color.Transparent)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(i) }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(item.icon, null, Modifier.size(26.dp), if (picked) c.brand else c.label)
                    // A positive badge count takes precedence over the dot: 7 shows "7", 150 shows
                    // "99+", and 0 shows the dot only if item.dot is set.
                    if (item.badge > 0) {
                        Box(
                            Modifier.align(Alignment.TopEnd).offset(10.dp, (-5).dp).heightIn(min = 18.dp)
                                .clip(CircleShape).background(c.red).padding(horizontal = 5.dp),
                            Alignment.Center,
                        ) {
                            Text(
                                if (item.badge > 99) "99+" else item.badge.toString(),
                                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    } else if (item.dot) {
                        Box(Modifier.align(Alignment.TopEnd).offset(4.dp, 0.dp).size(9.dp).clip(CircleShape).background(c.red))
                    }
                }
                Text(
                    item.label, color = if (picked) c.brand else c.label, fontSize = 10.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1,
                )
            }
        }
    }
}

@Composable
internal fun BatteryIcon(level: Int, charging: Boolean, c: Color) {
    // Fixed 24×12dp canvas; level, charging and colour are passed straight to drawIosBattery.
    Canvas(Modifier.size(24.dp, 12.dp)) { drawIosBattery(level, charging, c) }
}

@Composable
internal fun ComposeIcon(color: Color, size: Dp = 26.dp) {
    // Square canvas of the given size, 26dp by default to match the tab and row icons.
    Canvas(Modifier.size(size)) { drawComposeIcon(color) }
}

/** SIM-slot indicator (SIM glyph + slot number); hidden unless more than one SIM is present. */
@Composable
internal fun SimBadge(slot: Int?, c: Color = ios().secondary, size: TextUnit = 12.sp) {
    // Nothing is drawn for a null slot or when fewer than two SIMs are known, because a slot
    // number only tells SIMs apart.
    if (slot == null || Client.sims.size < 2) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.SimCard, null, Modifier.size(14.dp), c)
        Spacer(Modifier.width(2.dp))
        // Slots are zero-based and shown one-based: slot 0 appears as "1".
        Text((slot + 1).toString(), color = c, fontSize = size, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun SignalBars(level: Int, on: Color) {
    // Fixed 18×13dp canvas; level is passed straight to drawIosSignal.
    Canvas(Modifier.size(18.dp, 13.dp)) { drawIosSignal(level, on) }
}

/** Carrier pill: status dot, carrier (or connection state), signal bars + network type, and battery. */
@Composable
internal fun StatusPill(gatewayId: Int, modifier: Modifier = Modifier) {
    val c = ios()
    // Connecting means paired and enabled but not yet connected; the dot is then orange, green
    // once connected and grey otherwise.
    val connecting = Client.prefs.paired && Client.prefs.enabled && !Client.connected
    val dot = if (Client.connected) c.green else if (connecting) c.orange else Color.Gray
    // While connected, the label falls back from Client.carrier to the first SIM's carrier (only
    // if non-empty) to the generic connected text.
    val label = when {
        Client.connected -> Client.carrier
            ?: Client.sims.firstOrNull()?.carrier?.takeIf { it.isNotEmpty() }
            ?: stringResource(R.string.ios_connected)
        Client.prefs.paired && Client.prefs.enabled -> stringResource(R.string.ios_connecting)
        Client.prefs.paired -> stringResource(R.string.ios_disconnected)
        else -> stringResource(R.string.ios_not_connected)
    }
    Row(
        modifier.clip(CircleShape).background(c.fill).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        // With more than one per-SIM signal entry while connected, the pill shows a
        // slot/bars/network group per SIM in place of the carrier label.
        val multi = if (Client.connected && Client.simSignals.size > 1) Client.simSignals else null
        if (multi != null) {
            multi.forEach { s ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text((s.slot + 1).toString(), color = c.secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // A negative signal value skips the bars, and an empty network string skips
                    // the type text.
                    if (s.signal >= 0) SignalBars(s.signal, c.secondary)
                    if (s.network.isNotEmpty()) {
                        Text(s.network, color = c.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        } else {
            Text(
                label, color = c.secondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
            )
            if (Client.connected) {
                Client.signal?.let { SignalBars(it, c.secondary) }
                Client.network?.let {
                    Text(it, color = c.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
        // The battery is shown in both layouts, but only while connected and when a level is
        // known; a level of 80 reads "80%".
        if (Client.connected) Client.battery?.let { b ->
            BatteryIcon(b, Client.charging, c.secondary)
            Text("$b%", color = c.secondary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Block/unblock menu item for a number; disabled while disconnected. */
@Composable
internal fun BlockMenuItem(number: String, onDismiss: () -> Unit) {
    // An empty number produces no menu item at all.
    if (number.isEmpty()) return
    // The filters are rebuilt from the stored filters on each composition, and blocked is read
    // then; the click dismisses the menu first and then sets the opposite of that value.
    val filters = PhoneKey.filtersFrom(Client.store.filters)
    val blocked = filters.isBlocked(number)
    DropdownMenuItem(
        text = { BlockText(blocked) },
        onClick = {
            onDismiss()
            filters.setBlocked(number, !blocked)
        },
        leadingIcon = { BlockIcon(blocked) },
        enabled = Client.connected,
    )
}

/** A centred glyph + title + detail for empty states. */
@Composable
internal fun EmptyState(icon: ImageVector, title: String, detail: String, padding: PaddingValues = PaddingValues(0.dp)) {
    val c = ios()
    // The caller's padding is applied first and the fixed 32dp inside it, so the content is inset
    // by both.
    Column(Modifier.fillMaxWidth().padding(padding).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(60.dp))
        Icon(icon, null, Modifier.size(48.dp), c.tertiary)
        Spacer(Modifier.height(10.dp))
        Text(title, color = c.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(detail, color = c.secondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun GradientAvatar(title: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(BrandGradient),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is the first letter anywhere in the title, skipping digits and symbols: "(2)
        // team" gives "T"; a title without letters, such as a phone number, shows a person icon at
        // half the avatar size.
        val initial = title.firstOrNull { it.isLetter() }
        // The letter size is 42% of the avatar size, so a 40dp avatar gets 16.8sp text.
        if (initial != null) Text(initial.toString().uppercase(), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
        else Icon(Icons.Filled.Person, null, Modifier.size(size * 0.5f), Color.White)
    }
}

/**
 * Only UI_MODE_NIGHT_YES in the masked uiMode selects Dark; "no" and "undefined" both give Light;
 * reading LocalConfiguration ties the choice to the current configuration.
 */
@Composable
internal fun ios(): IosColors =
    if ((LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) Dark else Light

/*
 * Renders one of seven Compose bodies from a single callable object. Each constructor stores its
 * arguments in five untyped slots in a fixed order, and `invoke` casts the slots back and draws
 * the branch chosen by `packedInt`. Most constructors fix the branch number themselves; one takes
 * it as an argument. The branches draw number menu items, a contact bar button, a contact-numbers
 * card, a toolbar with a dropdown, the file-send panel with transfer progress, and a connection
 * header card. The slot order a constructor writes must match the casts its branch reads, or
 * composition throws ClassCastException.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.FrameServerLambda7
import app.zenvavan.android.MainActivitySyntheticLambda18
import app.zenvavan.android.MainActivitySyntheticLambda20
import app.zenvavan.android.R

import kotlinx.coroutines.flow.Flow

/**
 * Composable content shared by several screens; [packedInt] selects which body runs
 * and the captured values are held in [value] to [value5].
 */
class ClientCallsUiSyntheticLambda28 private constructor(
    private val packedInt: Int,
    private val value: Any?,
    private val value2: Any?,
    private val value3: Any?,
    private val value4: Any?,
    private val value5: Any?
) {

    /**
     * Branch 1: the slots become context, function, person, colors, state, which is the order
     * branch 1 reads them back; state moves from second argument to last slot.
     */
    constructor(context: Context, state: MutableState<*>, person: Route.Person, function: Function1<*, *>, colors: IosColors) :
        this(1, context, function, person, colors, state)

    /**
     * Branch 3: the first argument, state, goes to value5, so value holds the list and value2 to
     * value4 hold colors and the two other states.
     */
    constructor(state: MutableState<*>, list: SnapshotStateList<*>, colors: IosColors, state1: MutableState<*>, state2: MutableState<*>) :
        this(3, list, colors, state1, state2, state)

    /**
     * Branch 4: colors, the media launcher, the files launcher and the cancel state fill the first
     * four slots, and the transfer state goes to value5.
     */
    constructor(
        colors: IosColors,
        state: MutableState<*>,
        launcher: ManagedActivityResultLauncher<*, *>,
        launcher1: ManagedActivityResultLauncher<*, *>,
        state1: MutableState<*>
    ) : this(4, colors, launcher, launcher1, state1, state)

    /**
     * Stores arguments in the given order and takes the branch number directly, so it serves
     * branch 0 and the fallback branch; for any i outside 0 to 5, value must then be a Flow.
     */
    constructor(o: Any?, o1: Any?, function: Function<*>, o2: Any?, o3: Any?, i: Int) :
        this(i, o, o1, function, o2, o3)

    /**
     * Branch 5: the slots become number, callback, contact, state1, state, matching the casts in
     * branch 5.
     */
    constructor(s: String, contact: Contact?, function: Function1<*, *>, state: MutableState<*>, state1: MutableState<*>) :
        this(5, s, function, contact, state1, state)

    /**
     * Branch 2: list, function, colors, context, state, matching the casts in branch 2.
     */
    constructor(list: List<*>, colors: IosColors, context: Context, function: Function1<*, *>, state: MutableState<*>) :
        this(2, list, function, colors, context, state)

    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: Any?) {
        // When packedInt and the slot contents disagree, the error appears here as a
        // ClassCastException from the first failing cast, not at construction.
        when (packedInt) {
            0 -> {
                // Number actions of a call entry
                val entry = value as CallEntry
                val function = value2 as (String) -> Unit
                val function1 = value3 as (String) -> Unit
                val state = value4 as State<*>
                val state1 = value5 as MutableState<*>
                // The contact is read from state.value during composition, so a change to that
                // state recomposes this menu with the new contact.
                PhoneKey.NumberMenuItems(
                    entry.number,
                    state.value as Contact?,
                    remember { MainActivitySyntheticLambda18(state1, 16) },
                    function,
                    function1
                )
                // remember without keys keeps the first callback for as long as this call site
                // stays in composition, so it relies on state1 being the same object on every
                // recomposition.
                val function2 = remember { MainActivitySyntheticLambda18(state1, 19) }
                BlockMenuItem(entry.number, function2)
            }

            1 -> {
                val context = value as Context
                val state = value5 as MutableState<*>
                val person = value3 as Route.Person
                val function = value2 as Function1<*, *>
                val colors = value4 as IosColors
                // The click handler is rebuilt when any of context, state, person or function
                // changes; colors is not a key because it only feeds the button content.
                BarButton(
                    remember(context, state, person, function) {
                        ClientContactsUiSyntheticLambda24(context, person, function, state, 0)
                    }
                ) {
                    ClientOtherUiSyntheticLambda30(colors, state, 1)()
                }
            }

            2 -> {
                val list = value as List<*>
                val colors = value3 as IosColors
                val context = value4 as Context
                val function = value2 as Function1<*, *>
                val state = value5 as MutableState<*>
                SectionHeader(stringResource(R.string.client_contact_numbers))
                // The card gets a null argument and the section header above supplies the title;
                // the inner content receives the card's scope as this.
                GroupCard(null) {
                    ClientOtherUiSyntheticLambda68(list, colors, context, function, state)(this)
                }
            }

            3 -> {
                val state = value5 as MutableState<*>
                val list = value as SnapshotStateList<*>
                val colors = value2 as IosColors
                val state1 = value3 as MutableState<*>
                val state2 = value4 as MutableState<*>
                // Keyed on state and list, so passing a new list instance produces a new click
                // handler.
                BarButton(remember(state, list) { FrameServerLambda7(26, list, state) }) {
                    ClientOtherUiSyntheticLambda30(colors, state, 0)()
                }
                // The menu is anchored to the box holding its button
                Box {
                    // This button and the dismiss handler both act on state1, whose value must be
                    // a Boolean because it is cast to decide whether the menu is expanded.
                    BarButton(remember { ClientNavSyntheticLambda12(state1, 10) }) {
                        FixedLabelContent(colors, 0)()
                    }
                    DropdownMenu(
                        expanded = state1.value as Boolean,
                        onDismissRequest = remember { ClientNavSyntheticLambda12(state1, 11) }
                    ) {
                        // The menu items receive both state2 and state1, so an item can act on its
                        // own state and on the menu's open state.
                        MainActivitySyntheticLambda20(state2, state1)(this)
                    }
                }
            }

            4 -> {
                val colors = value as IosColors
                val state = value5 as MutableState<*>
                val launcher = value2 as ManagedActivityResultLauncher<*, *>
                val launcher1 = value3 as ManagedActivityResultLauncher<*, *>
                val state1 = value4 as MutableState<*>
                Text(
                    stringResource(R.string.client_files_send_title),
                    Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 4.dp),
                    color = colors.label,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Sending is only possible while connected and no transfer is running
                val enabled = Client.connected && (state.value as Transfer?) == null
                // Both tiles get the same enabled flag and a weight of 1f, so they split the row
                // width left after the 12 dp spacing evenly.
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // PickerLaunch receives index 0 for media and 1 for files, and each is keyed
                    // on its own launcher.
                    SendTile(
                        Icons.Filled.PhotoLibrary,
                        stringResource(R.string.client_files_send_media),
                        enabled,
                        Modifier.weight(1f),
                        remember(launcher) { PickerLaunch(launcher, 0) }
                    )
                    SendTile(
                        Icons.Filled.Description,
                        stringResource(R.string.client_files_send_files),
                        enabled,
                        Modifier.weight(1f),
                        remember(launcher1) { PickerLaunch(launcher1, 1) }
                    )
                }
                // State is read again here, so the progress card appears when a transfer is stored
                // and disappears when the state is set back to null.
                val transfer = state.value as Transfer?
                if (transfer != null) {
                    val count = transfer.count
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.card)
                            .padding(12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Example: with index 2 and count 3, the label is the of-string, then
                            // " · ", then the sending string. With count 1, filterNotNull drops
                            // the null and only the sending text shows, with no separator.
                            val s3 = if (count > 1) {
                                stringResource(R.string.client_files_of, transfer.index, count)
                            } else {
                                null
                            }
                            Text(
                                arrayOf(s3, stringResource(R.string.client_files_sending)).filterNotNull().joinToString(" \u00b7 "),
                                Modifier.weight(1f),
                                color = colors.label,
                                fontSize = 13.sp
                            )
                            // Cancel acts on state1, not on the transfer state. Because padding
                            // comes after clickable, the tappable area includes the 8 dp around
                            // the text.
                            Text(
                                stringResource(R.string.action_cancel),
                                Modifier
                                    .clickable(onClick = remember { ClientNavSyntheticLambda12(state1, 12) })
                                    .padding(8.dp),
                                color = colors.brand,
                                fontSize = 13.sp
                            )
                        }
                        // Keyed on transfer, so a new Transfer instance gets a fresh progress
                        // lambda instead of one that reads the previous transfer.
                        LinearProgressIndicator(
                            progress = remember(transfer) { ClientOtherUiSyntheticLambda27(transfer, 1) },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.brand
                        )
                    }
                }
                // The detail text is drawn whether or not a transfer is running.
                Text(
                    stringResource(R.string.client_files_send_detail),
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = colors.secondary,
                    fontSize = 13.sp
                )
            }

            5 -> {
                val s = value as String
                val contact = value3 as Contact?
                val function = value2 as (String) -> Unit
                val state = value5 as MutableState<*>
                val state1 = value4 as MutableState<*>
                // Unlike branch 0, the number and contact arrive as fixed values, so this menu
                // does not follow later changes to a contact state.
                val function1 = remember { ClientNavSyntheticLambda12(state, 13) }
                PhoneKey.NumberMenuItems(
                    s,
                    contact,
                    function1,
                    function,
                    remember { ClientNavSyntheticLambda10(state1, 17) }
                )
            }

            else -> {
                // Reached for any packedInt outside 0 to 5, which only the constructor that takes
                // the branch number can produce.
                val flow = value as Flow<*>
                val colors = value2 as IosColors
                val function = value3 as () -> Unit
                val s = value4 as String
                val context = value5 as Context
                // The header card is followed by the scan footer text, in that order, in the
                // caller's layout.
                GroupCard(null) {
                    ConnectionHeaderContent(flow, colors, function, s, context)(this)
                }
                SectionFooter(stringResource(R.string.ios_scan_footer))
            }
        }
    }
}

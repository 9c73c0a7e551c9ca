/*
 * Renders one row of a remote folder listing, chosen by index into items, and wires it to screen
 * state it shares with the rest of the folder screen. When the row is the last loaded file and
 * more pages remain, it starts FolderScreenEffect to fetch the next page. A tap toggles the file's
 * path in selection while selecting, passes folders to onOpen, and otherwise opens the file
 * through openRemoteFile. Open, share and save all use the shared transfer and cancel state, and a
 * long press shows a per-row menu.
 */
package app.zenvavan.android.client

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value belongs to the caller, so changes made here, such as selection edits or
 * loading flags, are seen by the whole screen.
 */
class FolderItemContent(
    val items: List<RemoteFile>,
    val files: SnapshotStateList<RemoteFile>,
    val loading: MutableState<Boolean>,
    val more: MutableState<Boolean>,
    val generation: MutableIntState,
    val scope: CoroutineScope,
    val route: Route.Folder,
    val sort: MutableState<String>,
    val grid: Boolean,
    val query: MutableState<String>,
    val error: MutableState<String?>,
    val context: Context,
    val selecting: MutableState<Boolean>,
    val selection: SnapshotStateList<String>,
    val onOpen: (RemoteFile) -> Unit,
    val transfer: MutableState<Transfer?>,
    val cancel: MutableState<Boolean>,
    val colors: IosColors
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, or this lookup throws.
        val file = items[index]
        // Reaching the last loaded row loads the next page
        if (file == files.lastOrNull() && more.value) {
            // Keyed on files.size, so the effect runs once per loaded count and is cancelled if
            // this row leaves composition. Once a page is appended, the new last row starts the
            // next load.
            LaunchedEffect(files.size) {
                FolderScreenEffect(
                    files, scope, loading, more, generation, context,
                    route, grid, sort, query, error
                )
            }
        }
        // Each row has its own menu flag, remembered across recompositions. A long press sets it
        // and FileMenu's dismiss callback clears it.
        var menu by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier.combinedClickable(
                onLongClick = { menu = true },
                onClick = {
                    if (selecting.value && !file.isFolder) {
                        // remove returns false when the path is absent, so one call toggles the
                        // path and never adds a duplicate. Folders stay unselectable and still
                        // open while selecting.
                        if (!selection.remove(file.path)) {
                            selection.add(file.path)
                        }
                    } else if (file.isFolder) {
                        onOpen(file)
                    } else {
                        openRemoteFile(context, scope, file, transfer, cancel)
                    }
                }
            )
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The mark follows the click rule: it appears only for files in selection mode.
                if (selecting.value && !file.isFolder) {
                    SelectMark(selection.contains(file.path))
                    Spacer(modifier = Modifier.width(12.dp))
                }
                FileIcon(file)
                Spacer(modifier = Modifier.width(14.dp))
                // Weight 1 lets the text take the remaining width, keeping the arrow and menu at
                // the row's end.
                Column(modifier = Modifier.weight(1.0f)) {
                    Text(
                        text = file.name,
                        color = colors.label,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Folders show only a name; a file shows its size and modified time joined,
                    // such as "1.2 MB · date".
                    if (!file.isFolder) {
                        Text(
                            text = listOf(
                                Formatter.formatShortFileSize(
                                    context,
                                    file.size
                                ),
                                DateUtils.formatDateTime(
                                    context,
                                    file.time,
                                    16 or 131072
                                )
                            )
                                .joinToString(" · "),
                            color = colors.secondary,
                            fontSize = 13.sp
                        )
                    }
                }
                // The trailing arrow marks folders, whose tap navigates instead of opening a file.
                if (file.isFolder) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = colors.tertiary
                    )
                }
                // All three actions are bound to this row's file and reuse the screen's transfer
                // and cancel state.
                FileMenu(
                    menu,
                    { menu = false },
                    { openRemoteFile(context, scope, file, transfer, cancel) },
                    { shareRemoteFile(context, scope, file, transfer, cancel) },
                    { saveRemoteFile(context, scope, file, transfer, cancel) }
                )
            }
            // The divider sits inside the clickable column, so it shares the row's tap and
            // long-press area.
            RowDivider(74.dp)
        }
    }
}

/*
 * Draws one square cell of a remote folder grid: a thumbnail, a play badge for videos, a selection
 * mark while select mode is on, and a long-press file menu. When the cell shows the last loaded
 * entry and more pages exist, it calls loadMoreFolder to append the next page to the shared list.
 * Taps either edit the shared set of selected paths or pass the file to openItem. The menu actions
 * call loadFileAction with the shared transfer and cancel states.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The cell reads its file from items by index, but the paging check compares it with the last
 * element of list, so paging starts only when the two agree.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyGridItemScope.FolderItem(
    index: Int, items: List<RemoteFile>, list: SnapshotStateList<RemoteFile>,
    loading: MutableState<Boolean>, more: MutableState<Boolean>,
    generation: MutableIntState,
    scope: CoroutineScope, folder: Route.Folder, sort: MutableState<String>,
    grid: Boolean, query: MutableState<String>,
    error: MutableState<String?>, context: Context,
    selecting: MutableState<Boolean>, selection: SnapshotStateList<String>,
    openItem: (RemoteFile) -> Unit, transfer: MutableState<Transfer?>,
    cancel: MutableState<Boolean>,
) {
    val item = items[index]
    // An empty list gives null here, so no load starts.
    if (item == list.lastOrNull() && more.value) {
        // Keyed on the loaded count, so it fires again after each appended
        // page while the last item is still on screen.
        LaunchedEffect(list.size) {
            loadMoreFolder(list, scope, loading, more, generation, context,
                folder, grid, sort, query, error)
        }
    }
    // Long-press opens the file menu.
    var menuOpen by remember { mutableStateOf(false) }
    // menuOpen has no remember key, so it stays with this cell's slot, while the hold lambda is
    // rebuilt when item changes.
    val hold = remember(item) { { menuOpen = true } }
    // A tap toggles the selection in select mode and opens the file otherwise.
    val tap: () -> Unit = remember(item, selecting, selection, openItem, scope, context) { {
        if (selecting.value) {
            // The selection holds paths, not files, so two files with the same path share one
            // mark.
            if (item.path in selection) selection.remove(item.path) else selection.add(item.path)
        } else {
            openItem(item)
        }
    } }
    Box(
        Modifier.aspectRatio(1f).combinedClickable(onClick = tap, onLongClick = hold),
        contentAlignment = Alignment.TopStart,
    ) {
        FileThumb(item, Modifier.fillMaxSize())
        // Only the exact kind string "video" gets the badge.
        if (item.kind == "video") {
            Icon(
                Icons.Filled.PlayCircle, null,
                Modifier.align(Alignment.BottomStart).padding(4.dp).size(20.dp),
                tint = Color.White,
            )
        }
        if (selecting.value) {
            // Membership is read during composition, and SnapshotStateList is observable, so the
            // mark redraws when the selection changes.
            SelectMark(
                item.path in selection,
                Modifier.align(Alignment.BottomEnd).padding(6.dp),
            )
        }
        // The menu is always composed, and open decides whether it shows. onDownload passes no
        // mode, so loadFileAction's default applies. transfer and cancel are not remember keys, so
        // each callback keeps the instances it first captured.
        FileMenu(
            open = menuOpen, onDismiss = { menuOpen = false },
            onOpen = remember(scope, context, item) {
                { loadFileAction(item, context, scope, transfer, cancel,
                    mode = FileAction.Open) }
            },
            onDownload = remember(scope, context, item) {
                { loadFileAction(item, context, scope, transfer, cancel) }
            },
            onShare = remember(scope, context, item) {
                { loadFileAction(item, context, scope, transfer, cancel,
                    mode = FileAction.Share) }
            },
        )
    }
}

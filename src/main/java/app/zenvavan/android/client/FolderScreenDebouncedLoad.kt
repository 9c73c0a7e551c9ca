package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun folderScreenDebouncedLoad(items: SnapshotStateList<RemoteFile>, scope: CoroutineScope, loading: MutableState<Boolean>, more: MutableState<Boolean>, generation: ParcelableSnapshotMutableIntState, context: Context, route: Route.Folder, grid: Boolean, sort: MutableState<String>, query: MutableState<String>, error: MutableState<String?>) {
    if (query.value.isNotEmpty()) {
        // Only a non-empty query waits 400 ms. An empty query reloads at once.
        delay(400L)
    }
    // Skips the reload only while a load is under way and the list is empty, no query is set and
    // no error is shown: a query cleared after a search with no results still reloads the folder.
    if (items.isNotEmpty() || !loading.value || query.value.isNotEmpty() || error.value != null) {
        folderScreenLoad(items, scope, loading, more, generation, context, route, grid, sort, query, error, true)
    }
}

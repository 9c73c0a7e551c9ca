/*
 * Forwards every argument unchanged to folderScreenLoad, including the clear flag, which the
 * debounced reload in this package always sets to true.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Returns whatever folderScreenLoad returns.
 */
private fun folderScreenLoadTask(items: SnapshotStateList<RemoteFile>, scope: CoroutineScope, loading: MutableState<Boolean>, more: MutableState<Boolean>, generation: ParcelableSnapshotMutableIntState, context: Context, route: Route.Folder, grid: Boolean, sort: MutableState<String>, query: MutableState<String>, error: MutableState<String?>, clear: Boolean) = folderScreenLoad(items, scope, loading, more, generation, context, route, grid, sort, query, error, clear)

/*
 * Builds a click handler that defers to folderScreenTap with the captured selection, open
 * callback, selecting flag and transfer states, running the tap logic only when clicked.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private fun folderScreenTapAction(selection: SnapshotStateList<String>, onOpen: (RemoteFile) -> Unit, selecting: MutableState<Boolean>, context: Context, scope: CoroutineScope, transfer: MutableState<Transfer?>, cancel: MutableState<Boolean>, file: RemoteFile): () -> Unit = { folderScreenTap(selection, onOpen, selecting, context, scope, transfer, cancel, file) }

/*
 * Builds zero-argument click handlers that each capture one file and the shared transfer and
 * cancel states, so a row can bind them without running them.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private fun folderScreenPreviewAction(context: Context, scope: CoroutineScope, transfer: MutableState<Transfer?>, cancel: MutableState<Boolean>, file: RemoteFile): () -> Unit = { folderScreenPreview(context, scope, transfer, cancel, file) }
private fun folderScreenFetchDefaultAction(context: Context, scope: CoroutineScope, transfer: MutableState<Transfer?>, cancel: MutableState<Boolean>, file: RemoteFile): () -> Unit = { folderScreenFetch(scope, transfer, cancel, context, listOf(file)) }
/**
 * Passes false and a callback that shares the fetched result, unlike the default fetch action.
 */
private fun folderScreenFetchAction(context: Context, scope: CoroutineScope, transfer: MutableState<Transfer?>, cancel: MutableState<Boolean>, file: RemoteFile): () -> Unit = { folderScreenFetch(scope, transfer, cancel, context, listOf(file), false) { fetched -> shareFetched(context, fetched) } }

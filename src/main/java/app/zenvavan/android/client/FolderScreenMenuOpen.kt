/*
 * Builds a handler that opens the menu only for non-folder files.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

private fun folderScreenMenuOpen(file: RemoteFile, menu: MutableState<Boolean>): () -> Unit = { if (!file.isFolder) menu.value = true }

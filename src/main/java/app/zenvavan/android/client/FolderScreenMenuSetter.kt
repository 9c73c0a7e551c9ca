/*
 * Builds a handler that sets the menu flag to one fixed value.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

private fun folderScreenMenuSetter(menu: MutableState<Boolean>, value: Boolean): () -> Unit = { menu.value = value }

/*
 * Groups a color, an icon, a title and detail text.
 */
package app.zenvavan.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class Quad(val color: Color, val icon: ImageVector, val title: String, val detail: String)

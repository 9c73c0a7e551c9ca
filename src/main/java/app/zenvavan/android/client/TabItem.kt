package app.zenvavan.android.client

import androidx.compose.ui.graphics.vector.ImageVector

// One tab entry with an optional badge count and dot.
data class TabItem(val icon: ImageVector, val label: String, val badge: Int = 0, val dot: Boolean = false)

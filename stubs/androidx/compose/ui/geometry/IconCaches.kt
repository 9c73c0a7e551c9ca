// Stands for the icon caches that the compiled bodies keep on the geometry Rect file facade.
package androidx.compose.ui.geometry

import androidx.compose.ui.graphics.vector.ImageVector

typealias RectKt = IconCaches

object IconCaches {
    @JvmField var _wifiFind: ImageVector? = null
    @JvmField var _visibility: ImageVector? = null
    @JvmField var _swapVert: ImageVector? = null
}

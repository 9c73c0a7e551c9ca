package app.zenvavan.android.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Composes [SendTile] with the captured arguments. */
class SendTileContent(
    private val vector: ImageVector,
    private val label: String,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onClick: Function0<Unit>
) {
    /**
     * All values are fixed when the object is made, so a change to label, enabled or onClick needs
     * a new instance.
     */
    @Composable
    operator fun invoke() {
        SendTile(vector, label, enabled, modifier, onClick)
    }
}

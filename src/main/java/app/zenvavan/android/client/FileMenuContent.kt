package app.zenvavan.android.client

import androidx.compose.runtime.Composable

/** Composes [FileMenu] with the captured arguments. */
class FileMenuContent(
    private val expanded: Boolean,
    private val onDismiss: Function0<Unit>,
    private val onOpen: Function0<Unit>,
    private val onShare: Function0<Unit>,
    private val onDelete: Function0<Unit>
) {
    /**
     * expanded is captured as a plain Boolean, so showing or hiding the menu needs a new instance.
     */
    @Composable
    operator fun invoke() {
        FileMenu(
            expanded, onDismiss, onOpen, onShare, onDelete
        )
    }
}

/*
 * Builds the chat sub-bar: a BarButton given a remembered LicenseAction. Its content is a
 * BarButtonContent built from the same seven values this class holds.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.zenvavan.android.data.LicenseAction

class SubBarContent(
    private val cs: IosColors,
    private val chat: Route.Chat,
    private val myId: Int?,
    private val ctx: Context,
    private val callStarted: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val overflow: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Because remember has no keys here, the LicenseAction is built once and kept across
        // recompositions.
        BarButton(
            remember { LicenseAction(15) }
        ) {
            // The qualified this reads the outer class's fields, and the trailing (this) passes
            // the content lambda's receiver on as the scope.
            BarButtonContent(
                this@SubBarContent.cs,
                this@SubBarContent.chat,
                this@SubBarContent.myId,
                this@SubBarContent.ctx,
                this@SubBarContent.callStarted,
                this@SubBarContent.onDismiss,
                this@SubBarContent.overflow
            )(this)
        }

    }
}

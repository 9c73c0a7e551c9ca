/*
 * A disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.DisposableEffectResult

class CallScreenDisposeResult : DisposableEffectResult {
    override fun dispose() {}
}

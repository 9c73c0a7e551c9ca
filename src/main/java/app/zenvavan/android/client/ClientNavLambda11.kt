/*
 * Compose callback with two jobs chosen by classId. Id 0 adds a GuideLambda1 to Client.listeners
 * and returns a ClientAppOnDispose that holds it. Any other id copies the passed Int into the int
 * state.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import app.zenvavan.android.ui.GuideLambda1

internal class ClientNavLambda11(private val state: ParcelableSnapshotMutableIntState,
                        private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                // Registered while in composition, removed again on dispose
                val listener = GuideLambda1(state, 1)
                Client.listeners += listener
                return ClientAppOnDispose(0, listener)
            }

            else -> {
                // Throws ClassCastException when p1 is not an Int.
                val it = p1 as Int
                state.intValue = it
                return Unit
            }
        }
    }
}

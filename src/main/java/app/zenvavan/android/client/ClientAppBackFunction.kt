/*
 * Back-navigation callback: every classId, including any value past 6, hands the shared route list
 * to PhoneKey.popRoute, so the id changes nothing in how it behaves.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

class ClientAppBackFunction(private val list: SnapshotStateList<Route>,
                            private val classId: Int) : () -> Unit {
    override fun invoke() {
        // All eight branches make the same call, so a new id needs no branch of its own.
        when (classId) {
            0 -> PhoneKey.popRoute(list)
            1 -> PhoneKey.popRoute(list)
            2 -> PhoneKey.popRoute(list)
            3 -> PhoneKey.popRoute(list)
            4 -> PhoneKey.popRoute(list)
            5 -> PhoneKey.popRoute(list)
            6 -> PhoneKey.popRoute(list)
            else -> PhoneKey.popRoute(list)
        }
    }
}

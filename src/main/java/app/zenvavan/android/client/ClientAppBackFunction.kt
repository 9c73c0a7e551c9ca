package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Every classId leads to the same back action on the route list, so the id makes no difference
 * here.
 */
class ClientAppBackFunction(private val list: SnapshotStateList<Route>,
                            private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> PhoneKey.`ClientApp$back`(list)
            1 -> PhoneKey.`ClientApp$back`(list)
            2 -> PhoneKey.`ClientApp$back`(list)
            3 -> PhoneKey.`ClientApp$back`(list)
            4 -> PhoneKey.`ClientApp$back`(list)
            5 -> PhoneKey.`ClientApp$back`(list)
            6 -> PhoneKey.`ClientApp$back`(list)
            else -> PhoneKey.`ClientApp$back`(list)
        }
    }
}

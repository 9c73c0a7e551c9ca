package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Edit callback of one number row: kind 0 replaces the number, otherwise the label. */
class NumberRowEdit(
    @JvmField val list: SnapshotStateList<Pair<String, String>>,
    @JvmField val index: Int,
    @JvmField val fixed: String,
    @JvmField val kind: Int
) : (String) -> Unit {

    /**
     * The other half of the pair is the value captured at creation. index must still be within the
     * list or the set throws.
     */
    override fun invoke(value: String) {
        when (kind) {
            0 -> {
                val pair = Pair(value, fixed)
                list[index] = pair
            }
            else -> {
                val pair = Pair(fixed, value)
                list[index] = pair
            }
        }
    }
}

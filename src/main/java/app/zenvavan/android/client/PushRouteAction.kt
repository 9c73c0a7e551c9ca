/*
 * Pushes a route built from the passed value. Ids 2 and 4 take a Conversation and add a Chat route
 * from its key and address. Every other id expects a ready Route.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

class PushRouteAction(private val list: SnapshotStateList<Route>,
                       private val classId: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            2 -> {
                val it = value as Conversation
                list.add(Route.Chat(it.key, it.address))
                Unit
            }

            4 -> {
                val it = value as Conversation
                list.add(Route.Chat(it.key, it.address))
                Unit
            }

            else -> {
                // A value of the wrong type throws ClassCastException and nothing is added.
                val it = value as Route
                list.add(it)
                Unit
            }
        }
    }
}

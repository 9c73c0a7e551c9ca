/*
 * Fixed no-argument actions on the route list. Id 0 pushes Filters, 3 pushes Blocked, 4 pushes
 * NewMessage, and every other unlisted id pushes Log. Id 2 pops through PhoneKey.popRoute, and id
 * 1 appends an empty pair.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

class FixedRouteAction(private val list: SnapshotStateList<Route>,
                       private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                list.add(Route.Filters)
                Unit
            }

            1 -> {
                // This variant is built with a list of key/value pairs instead of routes
                (list as SnapshotStateList<Any?>).add(Pair("", ""))
                Unit
            }

            // This is the only branch that removes an entry instead of adding one.
            2 -> PhoneKey.popRoute(list)
            3 -> {
                list.add(Route.Blocked)
                Unit
            }

            4 -> {
                list.add(Route.NewMessage)
                Unit
            }

            else -> {
                list.add(Route.Log)
                Unit
            }
        }
    }
}

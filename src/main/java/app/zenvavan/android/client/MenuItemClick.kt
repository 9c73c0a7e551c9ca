package app.zenvavan.android.client

/** A menu item's click: closes the menu with [dismiss], then runs the item's own [action]; [item] is its place in the menu. */
class MenuItemClick(private val dismiss: Function0<*>, private val action: Function0<*>, private val item: Int) : () -> Unit {
    override fun invoke() {
        dismiss.invoke()
        action.invoke()
    }
}

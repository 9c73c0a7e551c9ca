package app.zenvavan.android.client

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import app.zenvavan.android.BridgeServiceLambda36

class ClientWidget : AppWidgetProvider() {
    companion object {
        @JvmField
        var lastSaved: String = ""

        /** Store thread: counts the unread threads, then the widget's state line is saved on the main thread. */
        fun refresh(linked: Boolean) = BridgeServiceLambda36(2, linked).invoke(Client.store)
    }

    /**
     * Every update is passed to PhoneKey.draw unchanged, whatever the number of widget ids.
     */
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        PhoneKey.draw(context, manager, ids)
    }
}

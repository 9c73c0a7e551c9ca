package app.zenvavan.android.client

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class ClientWidget : AppWidgetProvider() {
    companion object {
        @JvmField
        var lastSaved: String = ""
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

package app.zenvavan.android

import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.WidgetStateSave
import org.json.JSONObject

/**
 * Callback picked by classId: 0 tags a call update as missed, 2 posts the unread thread count to
 * the widget, any other mirrors a layer.
 */
class BridgeServiceLambda36 : (Any?) -> Unit {
  private val classId: Int
  private val flag: Boolean

  internal constructor(classId: Int, flag: Boolean) {
    this.classId = classId
    this.flag = flag
  }

  override fun invoke(p0: Any?) {
    when (this.classId) {
      0 -> {
        p0 as JSONObject
        p0.put("missed", this.flag)
        return
      }

      2 -> {
        p0 as ClientStore
        val row = p0.db.rawQuery(
          "SELECT COUNT(DISTINCT conv) FROM messages WHERE box = 0 AND read = 0", null
        )
        // Counts conversations with unread box-0 messages. An empty cursor gives 0.
        val threads = row.use { if (!(it.moveToFirst())) 0 else it.getInt(0) }
        Client.main.post(
          WidgetStateSave(
            threads,
            this.flag
          )
        )
        return
      }

    }

    // A scaleX of -1 mirrors horizontally when flag is set.
    p0 as ReusableGraphicsLayerScope
    if (this.flag) {
      p0.scaleX = -1.0f
    } else {
      p0.scaleX = 1.0f
    }
    return
  }
}

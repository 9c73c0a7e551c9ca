@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.zenvavan.android

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.textclassifier.TextClassification
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.BackgroundNode
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.tooling.CompositionErrorContextImpl
import androidx.compose.runtime.tooling.ObjectLocation
import androidx.compose.runtime.tooling.traceForGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.spatial.RectList
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round

import app.zenvavan.android.client.CallEntry
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientLink
import app.zenvavan.android.client.ClientSync
import app.zenvavan.android.client.Contact
import app.zenvavan.android.client.Conversation
import app.zenvavan.android.client.Filters
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.RemoteFile
import app.zenvavan.android.client.Route
import app.zenvavan.android.client.TextMessage
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter

import com.journeyapps.barcodescanner.ScanOptions

import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Runs one of many small callbacks chosen by classId; receiver and argument are cast to the types
 * that branch expects, so a mismatched pair throws ClassCastException.
 */
class FrameServerLambda7(val classId: Int, val receiver: Any?, val argument: Any?) : Function0<Any> {

    /**
     * A scope and block passed this way always take branch 11, which launches the block in the
     * scope.
     */
    constructor(scope: CoroutineScope, function: Function1<*, *>) : this(11, scope, function)

    override fun invoke(): Any {
        return when (classId) {
1 -> {
    (receiver as Channel<Any?>).trySend(argument)
    Unit
}
3 -> {
    (receiver as Ref.ObjectRef<Any?>).element = (argument as FocusableNode).currentValueOf(LocalPinnableContainer)
    Unit
}
5 -> {
    val registry = receiver as SaveableStateRegistry
    LazySaveableStateHolder(registry, emptyMap(), argument as SaveableStateHolderImpl)
}
6 -> {
    val pendingValue = receiver as TextFieldValue
    val state = argument as MutableState<TextFieldValue>
    // A change of text alone, with the same selection and composition, does not write the state.
    if (pendingValue.selection != state.value.selection || pendingValue.composition != state.value.composition) {
        state.value = pendingValue
    }
    Unit
}
7 -> {
                (receiver as Ref.ObjectRef<Any?>).element = (argument as Function0<*>).invoke()
                Unit
            }
8 -> {
    val requestData = receiver as TextContextMenuDataProvider
    requestData.position((argument as Function0<*>).invoke() as LayoutCoordinates).round()
}
10 -> {
    val context = receiver as Context
    val textClassification = argument as TextClassification
    // The request code comes from the text's hash, or 0 when there is no text, so equal texts
    // share one request code.
    val pendingIntent = PendingIntent.getActivity(context, textClassification.text?.hashCode() ?: 0, textClassification.intent, 201326592)
    // From API 34 the send explicitly allows a background activity start; only that path catches
    // CanceledException, below 34 it propagates.
    if (Build.VERSION.SDK_INT < 34) {
        pendingIntent.send()
    } else {
        try {
            pendingIntent.send(
                ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle()
            )
        } catch (e: PendingIntent.CanceledException) {
            Log.e("TextClassification", "error sending pendingIntent: $pendingIntent error: $e")
        }
    }
    Unit
}
11 -> {
                val scope = receiver as CoroutineScope
                val block = argument as suspend () -> Unit
                scope.launch { block() }
                Unit
            }
12 -> {
                val manager = receiver as TextFieldSelectionManager
                val fieldSize = (argument as MutableState<IntSize>).value
                // Point on the dragged handle's line, or Unspecified when the drag is off it.
                run {
                    val latestDragPosition = manager.currentDragPosition ?: return@run Offset.Unspecified
                    val textToUse = manager.transformedText
                    if (textToUse == null || textToUse.text.isEmpty()) return@run Offset.Unspecified
                    val handle = manager.draggingHandle ?: return@run Offset.Unspecified
                    val target = when (handle) {
                        Handle.Cursor, Handle.SelectionStart -> manager.value.selection.start
                        Handle.SelectionEnd -> manager.value.selection.end
                    }
                    val textLayoutResultProxy = manager.state?.layoutResult ?: return@run Offset.Unspecified
                    val annotatedString = manager.state?.textDelegate?.text ?: return@run Offset.Unspecified
                    // The mapped offset is kept within the displayed text so the line lookup
                    // cannot go out of range.
                    val coerceIn = manager.offsetMapping.originalToTransformed(target).coerceIn(0, annotatedString.text.length)
                    val floatValue = textLayoutResultProxy.translateDecorationToInnerCoordinates(latestDragPosition).x
                    val layoutResult = textLayoutResultProxy.value
                    val multiParagraph = layoutResult.multiParagraph
                    val lineForOffset = multiParagraph.getLineForOffset(coerceIn)
                    val lineLeft = layoutResult.getLineLeft(lineForOffset)
                    val lineRight = layoutResult.getLineRight(lineForOffset)
                    // The bounds are ordered with min and max so the clamp works whichever of left
                    // and right is larger.
                    val coerceIn2 = floatValue.coerceIn(
                        Math.min(lineLeft, lineRight),
                        Math.max(lineLeft, lineRight)
                    )
                    // With a field 400 px wide, a pointer more than 200 px beyond the line gives
                    // Unspecified; the check is skipped while the field size is still zero.
                    if (fieldSize != IntSize.Zero && Math.abs(floatValue - coerceIn2) > fieldSize.width / 2) {
                        return@run Offset.Unspecified
                    }
                    val lineTop = multiParagraph.getLineTop(lineForOffset)
                    val lineBottom = multiParagraph.getLineBottom(lineForOffset)
                    // The y coordinate is the line's vertical middle, e.g. top 20 and bottom 60
                    // give 40.
                    Offset(coerceIn2, (lineBottom - lineTop) / 2 + lineTop)
                }
            }
13 -> {
    val set = receiver as MutableScatterSet<Any>
    val composition = argument as CompositionImpl
    set.forEach { composition.recordWriteOf(it) }
    Unit
}
15 -> {
    val activity = receiver as MainActivity
    val updates = argument as AppUpdates.Info
    activity.startActivity(AppUpdates.downloadIntent(activity, updates))
    Unit
}
16 -> {
        val call: CallEntry = receiver as CallEntry
        val context: Context = argument as Context
        if (!Client.dial(call.number, call.sim)) {
            Toast.makeText(context, R.string.client_dial_failed, Toast.LENGTH_SHORT).show()
        }
        Unit
    }
17 -> {
                val goTo: (Route) -> Unit = receiver as Function1<Route, Unit>
                val chunk: List<Pair<String, *>> = argument as List<Pair<String, *>>
                // Uses the first pair's key for both the phone key and the label; an empty chunk
                // throws NoSuchElementException.
                goTo
                    .invoke(
                        Route.Chat(
                            PhoneKey.of(chunk.first().first),
                            chunk.first().first,
                        ),
                    )
                Unit
            }
18 -> {
                val link: ClientLink = receiver as ClientLink
                val sender: FrameWriter = argument as FrameWriter
                // Keepalive: ping every 5 s until interrupted or the write fails.
                try {
                    while (true) {
                        Thread.sleep(5000)
                        sender.send("ping")
                    }
                } catch (e: InterruptedException) {
                } catch (e: IOException) {
                    try {
                        link.socket?.close()
                    } catch (_: Throwable) {
                    }
                }
                Unit
            }
19 -> {
    val slot = receiver as Int
    val selected = argument as MutableState<Int>
    // Advance to the SIM after the current one, wrapping around.
    val current = Client.sims.indexOfFirst { it.slot == slot }
    val sims = Client.sims
    // With three SIMs and the current at index 2 this picks index 0; a slot not in the list gives
    // index -1 and so also picks index 0. With no SIMs the modulo throws ArithmeticException.
    selected.value = sims[(current + 1) % sims.size].slot
    Unit
}
21 -> {
    val create = receiver as Function1<Conversation, Unit>
    create.invoke(argument as Conversation)
    Unit
}
22 -> {
    val createConversation = receiver as Function2<String, String, Unit>
    val number = argument as MutableState<String>
    // The key is built from the raw input while the name is the trimmed text.
    createConversation.invoke(
        PhoneKey.of(number.value),
        number.value.trim()
    )
    Unit
}
24 -> {
                val launcher: ManagedActivityResultLauncher<ScanOptions, *> = receiver as ManagedActivityResultLauncher<ScanOptions, *>
                val context = argument as Context
                val options: ScanOptions = ScanOptions()
                options.setDesiredBarcodeFormats("QR_CODE")
                options.setPrompt(context.getString(R.string.client_scan_prompt))
                options.setBeepEnabled(false)
                options.setOrientationLocked(false)
                launcher.launch(options)
                Unit
            }
25 -> {
                // Select every file of the listing, leaving folders out.
                val folderFiltered = receiver as SnapshotStateList<String>
                val old = argument as SnapshotStateList<RemoteFile>
                folderFiltered.clear()
                folderFiltered.addAll(old.filter { !it.isFolder }.map { it.path })
                Unit
            }
26 -> {
                // Toggle selection mode and drop the current selection.
                val selection = receiver as SnapshotStateList<*>
                val selecting = argument as MutableState<Boolean>
                selecting.value = !selecting.value
                selection.clear()
                Unit
            }
27 -> {
    val contact = receiver as Contact
    val lastClicked = argument as MutableState<Contact?>
    lastClicked.value = contact
    Unit
}
28 -> {
// Block the typed entry and clear the field.
val current = receiver as Filters
val name = argument as MutableState<String>
// Adds the trimmed text to the current blocked entries and publishes the result as the new
// filters.
ClientSync.setFilters(current.blocked + name.value.trim())
                                name.value = ""
                                Unit
            }
else -> {
    val current = receiver as Filters
    val number = argument as String
    // Publishes the current blocked entries without this number.
    ClientSync.setFilters(current.blocked - number)
    Unit
}
}
    }
}

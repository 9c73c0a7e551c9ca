/*
 * Adds a folder's entries to lazy list or lazy grid content, depending on which constructor built
 * the object. The grid constructor sets classId to 0 and the list constructor sets it to 1, and
 * invoke then casts its argument to the matching content type. Both branches read the captured
 * states when invoke runs and add intervals in a fixed order: an optional header (list only), one
 * interval covering every item, and an optional one-item footer. The same states, scope, context
 * and callback are passed on to the per-item content builder, so an item and this builder observe
 * the same shared state.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.`BorderKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.`LazyListIntervalContent$item$3`
import androidx.compose.foundation.lazy.grid.LazyGridInterval
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.zenvavan.android.ui.GuideKtExternalSyntheticLambda8
import app.zenvavan.android.ui.SettingsScreensKtAdvancedScreenItemsDefault3
import app.zenvavan.protocol.SecureExternalSyntheticLambda0
import kotlinx.coroutines.CoroutineScope

internal class FolderEntriesItems : Function1<Any?, Unit> {
    /**
     * Set only by the constructors: 0 means grid mode and 1 means list mode. Any other value also
     * takes the list branch.
     */
    val classId: Int
    /**
     * Its size is read once for each invoke call, and that size fixes how many item slots the
     * interval declares.
     */
    val items: SnapshotStateList<*>
    /**
     * In grid mode it must hold a Boolean that toggles the footer. In list mode it holds a
     * nullable String used as the header, and it is also passed to each item.
     */
    val firstState: MutableState<*>
    /**
     * In list mode it must hold a Boolean that toggles the footer. In grid mode it is only passed
     * on to the item content.
     */
    val secondState: MutableState<*>
    val extraState: MutableState<*>
    val intState: ParcelableSnapshotMutableIntState
    val scope: CoroutineScope
    val folder: Route.Folder
    val selectionState: MutableState<*>
    val flag: Boolean
    val dialogState: MutableState<*>
    val context: Context
    val loadingState: MutableState<*>
    val selectedItems: SnapshotStateList<*>
    val onAction: Function1<*, *>
    val pendingState: MutableState<*>
    val resultState: MutableState<*>
    /**
     * Styles the footer in both modes, and in list mode it is also passed to each item.
     */
    val colors: IosColors

    // List variant: firstState holds an optional header text, secondState toggles the footer.
    constructor(
        items: SnapshotStateList<*>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        extraState: MutableState<*>,
        intState: ParcelableSnapshotMutableIntState,
        scope: CoroutineScope,
        folder: Route.Folder,
        selectionState: MutableState<*>,
        flag: Boolean,
        dialogState: MutableState<*>,
        context: Context,
        loadingState: MutableState<*>,
        selectedItems: SnapshotStateList<*>,
        onAction: Function1<*, *>,
        pendingState: MutableState<*>,
        resultState: MutableState<*>,
        colors: IosColors,
    ) {
        this.classId = 1
        this.items = items
        this.firstState = firstState
        this.secondState = secondState
        this.extraState = extraState
        this.intState = intState
        this.scope = scope
        this.folder = folder
        this.selectionState = selectionState
        this.flag = flag
        this.dialogState = dialogState
        this.context = context
        this.loadingState = loadingState
        this.selectedItems = selectedItems
        this.onAction = onAction
        this.pendingState = pendingState
        this.resultState = resultState
        this.colors = colors
    }

    // Grid variant: firstState toggles the footer.
    constructor(
        items: SnapshotStateList<*>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        intState: ParcelableSnapshotMutableIntState,
        scope: CoroutineScope,
        folder: Route.Folder,
        extraState: MutableState<*>,
        flag: Boolean,
        selectionState: MutableState<*>,
        dialogState: MutableState<*>,
        context: Context,
        loadingState: MutableState<*>,
        selectedItems: SnapshotStateList<*>,
        onAction: Function1<*, *>,
        pendingState: MutableState<*>,
        resultState: MutableState<*>,
        colors: IosColors,
    ) {
        // The parameter order here differs from the list constructor: intState comes fourth and
        // extraState follows folder. Most parameters share the type MutableState<*>, so swapping
        // two of them still compiles and silently mixes up the states.
        this.classId = 0
        this.items = items
        this.firstState = firstState
        this.secondState = secondState
        this.intState = intState
        this.scope = scope
        this.folder = folder
        this.extraState = extraState
        this.flag = flag
        this.selectionState = selectionState
        this.dialogState = dialogState
        this.context = context
        this.loadingState = loadingState
        this.selectedItems = selectedItems
        this.onAction = onAction
        this.pendingState = pendingState
        this.resultState = resultState
        this.colors = colors
    }

    /**
     * The argument must be LazyGridIntervalContent when classId is 0 and LazyListIntervalContent
     * otherwise. A mismatch throws ClassCastException at the cast.
     */
    override fun invoke(obj: Any?) {
        when (classId) {
            0 -> {
                val lazyGridIntervalContent = obj as LazyGridIntervalContent
                val keyLambda = SecureExternalSyntheticLambda0(14)
                val list = items
                // The size is captured before the interval is added, so items appended to the list
                // later appear only after the content is rebuilt.
                val size = list.size
                val key = `Latch$await$2$2`(7, keyLambda, list)
                val contentType = SettingsScreensKtAdvancedScreenItemsDefault3(5, list)
                val state = firstState
                val itemContent = ClientOtherUiKtFolderScreenItemsDefault5(
                    list, list, state, secondState, intState, scope, folder, extraState, flag,
                    selectionState, dialogState, context, loadingState, selectedItems, onAction,
                    pendingState, resultState
                )
                val composableLambdaImpl = ComposableLambdaImpl(-1117249557, itemContent, true)
                val intervals = lazyGridIntervalContent.intervals
                val defaultSpan = LazyGridIntervalContent.DefaultSpan
                // One interval covers all items with the default span. The key and content-type
                // builders receive the same list, so their index lookups line up with the item
                // content.
                intervals.addInterval(size, LazyGridInterval(key, defaultSpan, contentType, composableLambdaImpl))
                // The cast requires a non-null Boolean, and a null value throws. For example, with
                // 5 items and the footer enabled, the grid holds 6 entries and the footer sits at
                // index 5.
                if (state.value as Boolean) {
                    val footerLambda = FixedLabelContent(colors, 6)
                    val composableLambdaImpl2 = ComposableLambdaImpl(85877166, footerLambda, true)
                    val footerType = `BorderKt$$ExternalSyntheticLambda1`(28)
                    val footerItem = `LazyListIntervalContent$item$3`(1, composableLambdaImpl2)
                    val composableLambdaImpl3 = ComposableLambdaImpl(-291643851, footerItem, true)
                    // The footer has a null key, so it is identified by its position rather than
                    // by an item key.
                    intervals.addInterval(1, LazyGridInterval(null, defaultSpan, footerType, composableLambdaImpl3))
                }
            }
            else -> {
                val lazyListIntervalContent = obj as LazyListIntervalContent
                val state = firstState
                // A null value skips the header, and any non-null string, even an empty one, adds
                // a header entry before the items.
                val str = state.value as String?
                if (str != null) {
                    val headerLambda = GuideKtExternalSyntheticLambda8(6, str)
                    LazyListIntervalContent.`item$default`(
                        lazyListIntervalContent, null, ComposableLambdaImpl(1244846741, headerLambda, true), 3
                    )
                }
                val keyLambda = SecureExternalSyntheticLambda0(15)
                val list = items
                val size = list.size
                val key = `Latch$await$2$2`(8, keyLambda, list)
                val contentType = SettingsScreensKtAdvancedScreenItemsDefault3(6, list)
                val footerState = secondState
                val itemContent = ClientOtherUiKtFolderScreenItemsDefault4(
                    list, list, footerState, extraState, intState, scope, folder, selectionState, flag,
                    dialogState, state, context, loadingState, selectedItems, onAction, pendingState,
                    resultState, colors
                )
                // The entry order is header, items, footer. For example, with a header, 3 items
                // and the footer on, the entries are header at index 0, items at 1 to 3 and footer
                // at 4.
                lazyListIntervalContent.items(size, key, contentType, ComposableLambdaImpl(802480018, itemContent, true))
                // This is checked after the items are added, and it needs a non-null Boolean just
                // as the grid branch does.
                if (footerState.value as Boolean) {
                    val footerLambda = FixedLabelContent(colors, 7)
                    LazyListIntervalContent.`item$default`(
                        lazyListIntervalContent, null, ComposableLambdaImpl(-365082416, footerLambda, true), 3
                    )
                }
            }
        }
    }
}

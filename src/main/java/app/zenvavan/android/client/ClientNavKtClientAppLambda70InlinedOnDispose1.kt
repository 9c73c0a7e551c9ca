/*
 * One DisposableEffectResult class serves twelve teardown routines, and classId picks which one
 * dispose runs against the held listener. Each branch casts listener to the type that branch
 * expects, so a mismatched classId and listener pair fails with a ClassCastException. The branches
 * release what a composable set up: a Client listener, an activity result launcher's registry
 * entries, back-press cancellables, lazy-list item and prefetch state, text selection and context
 * menus, a saveable state registry, a dialog or a popup window.
 */
package app.zenvavan.android.client

import android.os.Build
import android.os.Parcelable
import android.util.Log
import androidx.activity.Cancellable
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.compose.`BackHandlerKt$BackHandler$backCallback$1$1`
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DisposableSaveableStateRegistry
import androidx.compose.ui.window.Api33Impl
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.ViewModelProvider
import app.zenvavan.android.ui.GuideKtExternalSyntheticLambda1
import java.util.concurrent.CopyOnWriteArrayList

// classId selects which disposal this shared DisposableEffectResult performs
class ClientNavKtClientAppLambda70InlinedOnDispose1(
    val classId: Int,
    val listener: Any?,
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change,
     * so each branch must undo the matching setup exactly once.
     */
    override fun dispose() {
        when (classId) {
            0 -> {
                Client.listeners.remove(listener as GuideKtExternalSyntheticLambda1)
            }
            1 -> {
                // If the launcher was never assigned, disposal throws instead of skipping cleanup.
                val launcher = (listener as ActivityResultLauncherHolder<*>).launcher
                    ?: throw IllegalStateException("Launcher has not been initialized")
                val registry = launcher.`this$0`
                val key = launcher.`$key`
                val pendingResults = registry.pendingResults
                val parsedPendingResults = registry.parsedPendingResults
                // The request code for this key is freed only when no launch is outstanding for
                // it; a launched key keeps its rcToKey entry so an incoming result can still be
                // matched to the key.
                if (!registry.launchedKeys.contains(key)) {
                    val rc = registry.keyToRc.remove(key)
                    if (rc != null) {
                        registry.rcToKey.remove(rc)
                    }
                }
                // The callback goes away unconditionally, so no later result reaches the disposed
                // composable.
                registry.keyToCallback.remove(key)
                // Results already delivered but not yet consumed are discarded, in both parsed and
                // raw form, with a warning that shows the dropped value.
                if (parsedPendingResults.containsKey(key)) {
                    Log.w("ActivityResultRegistry", "Dropping pending result for request $key: ${parsedPendingResults[key]}")
                    parsedPendingResults.remove(key)
                }
                if (pendingResults.containsKey(key)) {
                    // On SDK 34 and above the result is read with the typed getter; on older
                    // versions the untyped read with a safe cast logs null when the stored value
                    // is not an ActivityResult.
                    val result: ActivityResult? = if (Build.VERSION.SDK_INT >= 34) {
                        Api33Impl.getParcelable(key, pendingResults) as ActivityResult?
                    } else {
                        pendingResults.getParcelable<Parcelable>(key) as? ActivityResult
                    }
                    Log.w("ActivityResultRegistry", "Dropping pending result for request $key: $result")
                    pendingResults.remove(key)
                }
                // The key's lifecycle container stops observing and goes with the key.
                registry.keyToLifecycleContainers.remove(key)?.clearObservers()
            }
            2 -> {
                // Iteration runs over a snapshot of the copy-on-write list, so callbacks that
                // remove themselves while being cancelled do not disturb the loop.
                for (cancellable in (listener as `BackHandlerKt$BackHandler$backCallback$1$1`).cancellables as CopyOnWriteArrayList<Cancellable>) {
                    cancellable.cancel()
                }
            }
            3 -> {
                (listener as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            }
            4 -> {
                val state = listener as LazyLayoutPrefetchState
                // The handle provider is marked closed before the reference is dropped, so
                // anything still holding it sees it as closed.
                state.prefetchHandleProvider?._isOpen = false
                state.prefetchHandleProvider = null
            }
            5 -> {
                (listener as LazyLayoutPinnableItem).isDisposed = true
            }
            6 -> {
                (listener as TextFieldSelectionManager).`hideSelectionToolbar$foundation_release`()
            }
            7 -> {
                val provider = listener as AndroidTextContextMenuToolbarProvider
                val snapshotStateObserver = provider.snapshotStateObserver
                // Apply notifications are unsubscribed before the observed state is cleared, and
                // then any open action mode is finished and forgotten.
                snapshotStateObserver.applyUnsubscribe?.dispose()
                snapshotStateObserver.clear()
                provider.actionMode?.finish()
                provider.actionMode = null
            }
            8 -> {
                ((listener as BasicTextContextMenuProvider).`session$delegate`.value as BasicTextContextMenuProvider.SessionImpl?)?.close()
            }
            9 -> {
                (listener as DisposableSaveableStateRegistry).onDispose.invoke()
            }
            10 -> {
                val wrapper = listener as DialogWrapper
                // The dialog is dismissed first, then its content composition is disposed and
                // nulled, and a layout pass is requested on the now empty view.
                wrapper.dismiss()
                val dialogLayout = wrapper.dialogLayout
                dialogLayout.composition?.dispose()
                dialogLayout.composition = null
                dialogLayout.requestLayout()
            }
            else -> {
                // The popup's composition is disposed before the view is removed synchronously
                // from the window manager.
                val layout = listener as PopupLayout
                layout.composition?.dispose()
                layout.composition = null
                layout.requestLayout()
                ViewModelProvider.set(layout, null)
                layout.windowManager.removeViewImmediate(layout)
            }
        }
    }
}

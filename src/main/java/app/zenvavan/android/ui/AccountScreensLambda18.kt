/*
 * Stands in for many composable restart lambdas with one class. Each instance stores up to three
 * object arguments and one Int, and a kind chosen by the constructor or its caller. When the
 * runtime calls invoke with a composer, the matching composable is called again with those values
 * cast back to their types. Most branches pass the low bit set in the changed flags, and the
 * callee's shouldExecute reads that bit as a forced run. The constructors place parameters in the
 * slots differently, and invoke depends on that mapping.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUi_androidKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider.SessionImpl
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProviderKt
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.AndroidSelectionHandles_androidKt
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenvavan.android.client.CallEntry
import app.zenvavan.android.client.ClientCallActivity
import app.zenvavan.android.client.ClientCallsUiKt
import app.zenvavan.android.client.ClientStyleKt
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.Route.Chat
import app.zenvavan.android.client.Route.EditContact

internal class AccountScreensLambda18 : Function2<Any?, Any?, Unit> {
    // Selects which composable call this instance forwards to.
    val kind: Int
    val arg0: Any?
    val arg1: Any?
    val intArg: Int
    val arg2: Any?

    constructor(intArg: Int, mask: Int, kind: Int, arg0: Any?, arg1: Any?, arg2: Any?) {
        this.kind = kind
        this.arg0 = arg0
        this.arg1 = arg1
        this.intArg = intArg
        this.arg2 = arg2
    }

    /**
     * The function goes into arg2, and mask is not stored.
     */
    constructor(intArg: Int, arg0: Any?, arg1: Any?, function: Function<*>, mask: Int, kind: Int) {
        this.kind = kind
        this.intArg = intArg
        this.arg0 = arg0
        this.arg1 = arg1
        this.arg2 = function
    }

    /**
     * Stores mask, not flags, in intArg, because branch 1 passes intArg as the callee's trailing
     * defaults argument and uses a fixed changed value instead.
     */
    constructor(modifier: Modifier, colors: ContextMenuColors, builder: Function1<*, *>, flags: Int, mask: Int) {
        this.kind = 1
        this.arg0 = modifier
        this.arg1 = colors
        this.arg2 = builder
        this.intArg = mask
    }

    /**
     * Fixes kind at 6, and flags become the changed bits that branch 6 passes on.
     */
    constructor(modifier: Modifier, local: ProvidableCompositionLocal<*>, content: ComposableLambdaImpl, flags: Int) {
        this.kind = 6
        this.arg0 = modifier
        this.arg1 = local
        this.arg2 = content
        this.intArg = flags
    }

    constructor(arg0: Any?, arg1: Any?, arg2: Any?, intArg: Int, kind: Int) {
        this.kind = kind
        this.arg0 = arg0
        this.arg1 = arg1
        this.arg2 = arg2
        this.intArg = intArg
    }

    /**
     * Fixes kind at 16 and keeps the selected index in intArg with the modifier in arg2, matching
     * the argument order of branch 16; mask is not stored.
     */
    constructor(list: List<*>, selected: Int, onSelect: Function1<*, *>, modifier: Modifier, mask: Int) {
        this.kind = 16
        this.arg0 = list
        this.intArg = selected
        this.arg1 = onSelect
        this.arg2 = modifier
    }

    /**
     * rawChanged is never read, because each branch builds its changed value from intArg or a
     * fixed constant.
     */
    override fun invoke(rawComposer: Any?, rawChanged: Any?) {
        when (kind) {
            // Re-enters AccountScreen with the app state, padding and callback stored in the
            // slots, forcing it to run with the stored changed bits.
            0 -> GuideKt.AccountScreen(
                arg0 as AppState, arg1 as PaddingValues, arg2 as Function0<*>, rawComposer as ComposerImpl,
                AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            // The fixed changed value 1 only forces a run, and intArg carries the stored defaults
            // mask.
            1 -> ContextMenuUi_androidKt.ContextMenuColumnBuilder(
                arg0 as Modifier, arg1 as ContextMenuColors, arg2 as Function1<*, *>, rawComposer as ComposerImpl,
                AnchoredGroupPath.updateChangedFlags(1), intArg
            )
            2 -> ContextMenuUi_androidKt.ContextMenuColumn(
                arg0 as ContextMenuColors, arg1 as Modifier, arg2 as ComposableLambdaImpl, rawComposer as ComposerImpl,
                AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            3 -> {
                val provider = arg0 as LazyLayoutItemProvider
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // intArg is the item index, and arg1 and arg2 go to the item call untyped.
                LazyLayoutKt.SkippableItem_JVlU9Rs(provider, arg1, intArg, arg2, composer, updateChangedFlags)
            }
            4 -> {
                val holder = arg0 as LazySaveableStateHolder
                // arg1 is passed as the state key without a cast.
                holder.SaveableStateProvider(
                    arg1, arg2 as ComposableLambdaImpl, rawComposer as ComposerImpl,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }
            5 -> DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(
                arg0 as SessionImpl, arg1 as TextContextMenuDataProvider, arg2 as Function0<*>,
                rawComposer as ComposerImpl, AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            6 -> BasicTextContextMenuProviderKt.ProvideBasicTextContextMenu(
                arg0 as Modifier, arg1 as ProvidableCompositionLocal<*>, arg2 as ComposableLambdaImpl,
                rawComposer as ComposerImpl, AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            7 -> AndroidSelectionHandles_androidKt.HandlePopup(
                arg0 as OffsetProvider, arg1 as Alignment, arg2 as ComposableLambdaImpl, rawComposer as ComposerImpl,
                AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            // Unlike the other branches, intArg goes through updateChangedFlags first and the low
            // bit is added to the result.
            8 -> (arg0 as ComposableLambdaImpl).invoke(
                arg1, arg2, rawComposer as ComposerImpl, AnchoredGroupPath.updateChangedFlags(intArg) or 1
            )
            9 -> {
                val holder = arg0 as SaveableStateHolderImpl
                // Works like branch 4, but on a SaveableStateHolderImpl.
                holder.SaveableStateProvider(
                    arg1, arg2 as ComposableLambdaImpl, rawComposer as ComposerImpl,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }
            10 -> {
                val activity = arg0 as ClientCallActivity
                // The activity's Keypad member is called on the stored instance, so that activity
                // must still be the receiver.
                activity.Keypad(
                    arg1 as Function1<*, *>, arg2 as Function0<*>, rawComposer as ComposerImpl,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }
            11 -> {
                val entry = arg0 as CallEntry
                val onClick = arg1 as Function1<*, *>
                val onLongClick = arg2 as Function1<*, *>
                val composer = rawComposer as ComposerImpl
                // The changed value here is a fixed constant. intArg is not a flag set in this
                // branch but the first argument of RecentRow.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3073)
                ClientCallsUiKt.RecentRow(intArg, entry, onClick, onLongClick, composer, updateChangedFlags)
            }
            12 -> {
                val padding = arg0 as PaddingValuesImpl
                val contact = arg1 as EditContact
                val onBack = arg2 as Function0<*>
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3073)
                // intArg is passed as the first argument of EditContactScreen, and the changed
                // bits are a fixed constant.
                PhoneKey.EditContactScreen(intArg, padding, contact, onBack, composer, updateChangedFlags)
            }
            13 -> {
                val padding = arg0 as PaddingValuesImpl
                val onSelect = arg1 as Function1<*, *>
                val onBack = arg2 as Function0<*>
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3457)
                // BlockedScreen and NewMessageScreen share this fixed changed constant. intArg is
                // passed as their first argument.
                PhoneKey.BlockedScreen(intArg, padding, onSelect, onBack, composer, updateChangedFlags)
            }
            14 -> {
                val padding = arg0 as PaddingValuesImpl
                val onSend = arg1 as Function2<*, *, *>
                val onBack = arg2 as Function0<*>
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3457)
                PhoneKey.NewMessageScreen(intArg, padding, onSend, onBack, composer, updateChangedFlags)
            }
            15 -> {
                val padding = arg0 as PaddingValuesImpl
                val chat = arg1 as Chat
                val onBack = arg2 as Function0<*>
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3073)
                // Shares the constant of branches 11 and 12, with intArg as the first argument of
                // ChatScreen.
                PhoneKey.ChatScreen(intArg, padding, chat, onBack, composer, updateChangedFlags)
            }
            16 -> {
                val list = arg0 as List<*>
                val onSelect = arg1 as Function1<*, *>
                val modifier = arg2 as Modifier
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // intArg is the selected tab index that the kind 16 constructor stored.
                ClientStyleKt.FloatingTabBar(list, intArg, onSelect, modifier, composer, updateChangedFlags)
            }
            // Both strings come from arg0 and arg1 in order. A non-String value there fails the
            // cast when invoked.
            17 -> SettingsScreensKt.LinkRow(
                arg0 as String, arg1 as String, arg2 as Function0<*>, rawComposer as ComposerImpl,
                AnchoredGroupPath.updateChangedFlags(intArg or 1)
            )
            else -> {
                val title = arg0 as String
                val list = arg1 as List<*>
                val onSelect = arg2 as Function1<*, *>
                val composer = rawComposer as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // Every kind not listed above lands here, so an unexpected kind still casts arg0
                // to String and can fail at run time; intArg is the selected index.
                SettingsScreensKt.MethodPicker(title, list, intArg, onSelect, composer, updateChangedFlags)
            }
        }
    }
}

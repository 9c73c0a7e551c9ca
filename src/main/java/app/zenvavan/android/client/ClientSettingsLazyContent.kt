/*
 * Fills a lazy list with the settings screen's items in a fixed order, and adds some of them only
 * when their condition holds. The paired sections and their headers appear only when
 * flow.getPaired() is true. Within them, the find item needs "find" in ClientSync.features. Every
 * item is built from constructor values.
 */
package app.zenvavan.android.client

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import app.zenvavan.android.`MainActivity$$ExternalSyntheticLambda20`
import app.zenvavan.android.`MainActivity$$ExternalSyntheticLambda23`
import app.zenvavan.android.ui.`HomeScreenKt$$ExternalSyntheticLambda9`


internal class ClientSettingsLazyContent(private val list: MutableList<Any?>, private val flow: ClientPrefs, private val colors: IosColors, private val onPrimary: () -> Unit, private val subtitle: String, private val context: Context, private val onSecondary: () -> Unit, private val lostState: MutableState<Boolean>, private val filters: Filters, private val onFilters: () -> Unit, private val stateA: MutableState<Boolean>, private val stateB: MutableState<Boolean>, private val title: String, private val stateC: MutableState<Boolean>, private val stateD: MutableState<Boolean>) : (LazyListScope) -> Unit {
    override operator fun invoke(content: LazyListScope): Unit {
            content.item { ClientOtherUiLambda32(colors, 9).invoke() }
            content.item { ClientCallsUiLambda28(flow, colors, onPrimary, subtitle, context, 6).invoke() }
            // When list is empty, the list section and its header are both skipped.
            if (list.isNotEmpty()) {
            content.item(content = PhoneKey.lambda765003232)
            content.item { `MainActivity$$ExternalSyntheticLambda20`(6, list, colors).invoke() } }
            // Every item up to the brace closing after the hide-texts group depends on pairing.
            if (flow.getPaired()) {
            content.item(content = PhoneKey.lambda1307538135)
                    content.item { ClientOtherUiLambda41(flow, context, onSecondary, colors, subtitle, lostState).invoke() }
                    if (ClientSync.features.contains("find")) { content.item { `MainActivity$$ExternalSyntheticLambda20`(7, subtitle, colors).invoke() } }
                    // A single SIM leaves nothing to choose, so the default-SIM header and group
                    // are left out.
                    if (Client.sims.size > 1) {
            content.item(content = PhoneKey.lambda1175764265)
                        content.item { ClientSettingsFooterItem(flow, kind = 0).invoke(this) } }
                    content.item { `MainActivity$$ExternalSyntheticLambda20`(8, filters, onFilters).invoke() }
            content.item(content = PhoneKey.lambda885689424)
                    content.item { ClientSettingsFooterItem(flow, kind = 1).invoke(this) }
            content.item(content = PhoneKey.lambda464720686)
                    content.item { ClientSettingsFooterItem(flow, kind = 2).invoke(this) } }
            // The items from here on are added whether or not the client is paired.
            content.item { `MainActivity$$ExternalSyntheticLambda23`(colors, context, stateA, stateB, 3).invoke() }
            content.item(content = PhoneKey.lambda1229093762)
            content.item { `HomeScreenKt$$ExternalSyntheticLambda9`(title, stateC, stateD, 7).invoke() }
            content.item { ClientOtherUiLambda32(colors, 10).invoke() } }
}

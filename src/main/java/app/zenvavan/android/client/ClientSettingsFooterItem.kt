/*
 * Wraps one ClientSettingsContent group in a card and puts its footer text below it. The kinds are
 * remapped: kind 0 shows the SIM group (content kind 2), kind 1 shows the alerts, and any other
 * kind shows the hide-texts toggle.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.zenvavan.android.R


internal class ClientSettingsFooterItem(private val flow: ClientPrefs, private val kind: Int) {
        @Composable operator fun invoke(scope: LazyItemScope): Unit = when (kind) {
            0 -> { GroupCard(Modifier, content = { ClientSettingsContent(flow, kind = 2).invoke() }); SectionFooter(stringResource(R.string.ios_default_sim_footer)) }
            1 -> { GroupCard(Modifier, content = { ClientSettingsContent(flow, kind = 1).invoke() }); SectionFooter(stringResource(R.string.ios_alerts_footer)) }
            else -> { GroupCard(Modifier, content = { ClientSettingsContent(flow, kind = 0).invoke() }); SectionFooter(stringResource(R.string.ios_hide_texts_footer)) }
        }
    }

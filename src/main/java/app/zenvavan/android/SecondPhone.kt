package app.zenvavan.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvavan.android.client.BlockedScreen
import app.zenvavan.android.client.CallsTab
import app.zenvavan.android.client.ChatScreen
import app.zenvavan.android.client.ChatsTab
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientAppBackFunction
import app.zenvavan.android.client.ClientAppNoticeCoroutine
import app.zenvavan.android.client.ClientNavLambda10
import app.zenvavan.android.client.ClientNavLambda3
import app.zenvavan.android.client.ContactsTab
import app.zenvavan.android.client.EditContactScreen
import app.zenvavan.android.client.FilesTab
import app.zenvavan.android.client.FloatingTabBar
import app.zenvavan.android.client.FolderScreen
import app.zenvavan.android.client.LANGUAGES
import app.zenvavan.android.client.LogScreen
import app.zenvavan.android.client.NewMessageScreen
import app.zenvavan.android.client.PersonScreen
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.Route
import app.zenvavan.android.client.SettingsTab
import app.zenvavan.android.client.Tab
import app.zenvavan.android.client.TabItem
import app.zenvavan.android.client.ios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object SecondPhone {
    /**
     * The second phone's app: the tabs under the floating tab bar, and over them the pages that
     * [Route] names, the last one on top (back takes it off). Every change of the link or of
     * client.db recomposes it with the next version.
     */
    @Composable
    fun App(language: String?, setLanguage: (String) -> Unit, useAsBridge: () -> Unit, onScan: () -> Unit = {}) {
        var version by remember { mutableIntStateOf(0) }
        DisposableEffect(Unit) {
            val listener = { version++; Unit }
            Client.listeners += listener
            onDispose { Client.listeners -= listener }
        }
        // One-shot notices of the link (a contact saved, a delete kept on the bridge) show as toasts.
        val context = LocalContext.current
        LaunchedEffect(version) {
            @Suppress("UNCHECKED_CAST")
            if (Client.notice != null) launch(block = ClientAppNoticeCoroutine(context, null, 0) as suspend CoroutineScope.() -> Unit)
        }
        val routes = remember { mutableStateListOf<Route>() }
        val tabState = remember { mutableStateOf(Tab.Chats) }
        val tab = tabState.value
        // A tapped text notification names its conversation; it opens over the tabs.
        val opened = Client.openConversation
        LaunchedEffect(opened, version) {
            if (opened == null || routes.any { it is Route.Chat && it.key == opened }) return@LaunchedEffect
            val address = Client.store.read { conversations().firstOrNull { it.key == opened }?.address }
            routes.add(Route.Chat(opened, address ?: opened))
        }
        val back = remember { ClientAppBackFunction(routes, 0) }
        BackHandler(routes.isNotEmpty(), back)
        val onRoute: (Route) -> Unit = { routes.add(it) }
        Box(Modifier.fillMaxSize().background(ios().background)) {
            when (val page = routes.lastOrNull()) {
                is Route.Chat -> PhoneKey.ChatScreen(page, version) { back(); Client.openConversation = null }
                Route.NewMessage -> NewMessageScreen(version, onRoute, back)
                is Route.EditContact -> PhoneKey.EditContactScreen(page, back)
                is Route.Person -> PersonScreen(page, version, onRoute, back)
                is Route.Folder -> FolderScreen(page, onRoute, back)
                Route.Filters, Route.Blocked -> BlockedScreen(version, back)
                Route.Log -> LogScreen(back)
                Route.Home, null -> {
                    val unread = produceState(0, version) { value = Client.store.read { conversations().count { it.unread > 0 } } }.value
                    val inset = PaddingValues(bottom = 96.dp)
                    when (tab) {
                        Tab.Chats -> ChatsTab(version, inset, onRoute)
                        Tab.Calls -> CallsTab(version, inset) { id -> onRoute(Route.Person(id.toString(), "")) }
                        Tab.Contacts -> ContactsTab(version, inset, onRoute)
                        Tab.Files -> FilesTab(version, inset, onRoute)
                        Tab.Settings -> PhoneKey.SettingsTab(version, inset, language.orEmpty(), { setLanguage(LANGUAGES[it]) },
                            onScan, remember { ClientNavLambda3(routes, 0) }, remember { ClientNavLambda3(routes, 5) }, useAsBridge)
                    }
                    val tabs = listOf(
                        TabItem(Icons.Filled.Email, stringResource(R.string.client_tab_chats), unread),
                        TabItem(Icons.Filled.Call, stringResource(R.string.client_tab_calls)),
                        TabItem(Icons.Filled.Person, stringResource(R.string.client_tab_contacts)),
                        TabItem(Icons.Filled.Folder, stringResource(R.string.client_tab_files)),
                        TabItem(Icons.Filled.Settings, stringResource(R.string.screen_settings), dot = !Client.connected && Client.prefs.paired),
                    )
                    FloatingTabBar(tabs, tab.ordinal, remember { val select = ClientNavLambda10(tabState as MutableState<Any?>, 0); { i: Int -> select(i); Unit } }, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }

    /** The companion call service saw a call come, change or go. */
    fun changed() {
        CompanionCalls.onChange?.invoke()
    }

    /** The log lines about calls, call audio and the engine, for a report. */
    fun callAudioLines(lines: List<String>): List<String> =
        lines.filter { line -> listOf("call", "Call", "audio", "Engine", "engine").any { it in line } }.takeLast(80)
}

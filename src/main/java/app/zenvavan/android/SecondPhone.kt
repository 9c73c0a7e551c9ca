/*
 * Builds the second phone's screens and the pairing steps shared by both roles. In the client app,
 * a version counter is bumped by each Client listener call, and every effect and produced value
 * keyed on it runs again. A stack of routes decides which single page is drawn over the tab bar.
 * Pairing text from a scan, a link or a caller is parsed into a key and hosts, which are stored
 * only after the user confirms. The bridge side hands its page switch a MutableState adapter over
 * the caller's screen and setter, then draws the caller's content on top.
 */
package app.zenvavan.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenvavan.android.client.BlockedScreen
import app.zenvavan.android.client.CallsTab
import app.zenvavan.android.client.ChatScreen
import app.zenvavan.android.client.ChatsTab
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientAppBackFunction
import app.zenvavan.android.client.ClientAppNoticeCoroutine
import app.zenvavan.android.client.StateUpdate
import app.zenvavan.android.client.FixedRouteAction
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
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.GuideBrand
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless holder of the composables and helpers for both roles; all state lives in Client, the
 * composition or the caller.
 */
object SecondPhone {
    /**
     * The second phone's app: the tabs under the floating tab bar, and over them the pages that
     * [Route] names, the last one on top (back takes it off). Every change of the link or of
     * client.db recomposes it with the next version.
     */
    @Composable
    fun App(language: String?, setLanguage: (String) -> Unit, useAsBridge: () -> Unit, onScan: (() -> Unit)? = null) {
        // Starts at 0; its only use is as a key, so its value carries no meaning beyond "something
        // changed".
        var version by remember { mutableIntStateOf(0) }
        // The settings' "scan pairing code" scans here unless the caller has its own scanner.
        val activity = LocalContext.current as Activity
        // Contents are null when the scan is cancelled, and then nothing is offered.
        val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { offerPairing(activity, it) } }
        // A caller-supplied scanner replaces the built-in one, and the launcher above then goes
        // unused.
        val scan = onScan ?: { scanner.launch(scanOptions()) }
        DisposableEffect(Unit) {
            // The listener only bumps version; the lambda's Unit return gives it the type
            // Client.listeners expects.
            val listener = { version++; Unit }
            Client.listeners += listener
            // Removing the same instance on dispose stops a composition that has left the screen
            // from being bumped.
            onDispose { Client.listeners -= listener }
        }
        // One-shot notices of the link (a contact saved, a delete kept on the bridge) show as toasts.
        val context = LocalContext.current
        // Runs again after every version bump, but launches the notice coroutine only while
        // Client.notice is set.
        LaunchedEffect(version) {
            // ClientAppNoticeCoroutine is cast to the suspend block type that launch takes; the
            // cast is unchecked.
            @Suppress("UNCHECKED_CAST")
            if (Client.notice != null) launch(block = ClientAppNoticeCoroutine(context, null, 0) as suspend CoroutineScope.() -> Unit)
        }
        // The stack of open pages: the last entry is drawn, and an empty stack shows the tabs.
        val routes = remember { mutableStateListOf<Route>() }
        // Kept apart from tab so that FloatingTabBar's selector can write this state directly.
        val tabState = remember { mutableStateOf(Tab.Chats) }
        val tab = tabState.value
        // A tapped text notification names its conversation; it opens over the tabs.
        val opened = Client.openConversation
        // Keyed on version as well, so a conversation named again after a change is checked again.
        LaunchedEffect(opened, version) {
            // Without this guard, each version bump would push another Chat page. For example,
            // with opened "k1" and Chat("k1") already on the stack, going from version 3 to 4 adds
            // nothing.
            if (opened == null || routes.any { it is Route.Chat && it.key == opened }) return@LaunchedEffect
            // Uses the key itself as the address when no stored conversation has that key yet.
            val address = Client.store.read { conversations().firstOrNull { it.key == opened }?.address }
            routes.add(Route.Chat(opened, address ?: opened))
        }
        // Built once from the same route list, so every page's back action works on one stack.
        val back = remember { ClientAppBackFunction(routes, 0) }
        // Enabled only with a page open, so on the tabs back goes to the system. Clearing
        // openConversation when leaving a chat stops the effect above from pushing it again on the
        // next version bump.
        BackHandler(routes.isNotEmpty()) { if (routes.last() is Route.Chat) Client.openConversation = null; back() }
        val onRoute: (Route) -> Unit = { routes.add(it) }
        // The Box lets the tab bar below be aligned over the tab content.
        Box(Modifier.fillMaxSize().background(ios().background)) {
            // Exactly one branch draws; Home and an empty stack both fall through to the tabs.
            when (val page = routes.lastOrNull()) {
                is Route.Chat -> PhoneKey.ChatScreen(page, version) { back(); Client.openConversation = null }
                Route.NewMessage -> NewMessageScreen(version, onRoute, back)
                is Route.EditContact -> PhoneKey.EditContactScreen(page, back)
                is Route.Person -> PersonScreen(page, version, onRoute, back)
                is Route.Folder -> FolderScreen(page, onRoute, back)
                // Filters and Blocked share one screen.
                Route.Filters, Route.Blocked -> BlockedScreen(version, back)
                Route.Log -> LogScreen(back)
                Route.Home, null -> {
                    // Counts conversations with unread messages and recounts on each version. It
                    // shows 0 until the first read finishes.
                    val unread = produceState(0, version) { value = Client.store.read { conversations().count { it.unread > 0 } } }.value
                    // Keeps the bottom of each tab clear of the floating bar drawn over it.
                    val inset = PaddingValues(bottom = 96.dp)
                    when (tab) {
                        Tab.Chats -> ChatsTab(version, inset, onRoute)
                        // A call entry opens its person page with the id as text and an empty
                        // second field.
                        Tab.Calls -> CallsTab(version, inset) { id -> onRoute(Route.Person(id.toString(), "")) }
                        Tab.Contacts -> ContactsTab(version, inset, onRoute)
                        Tab.Files -> FilesTab(version, inset, onRoute)
                        // The settings tab chooses a language by index into LANGUAGES, and a null
                        // language is passed as empty. Both route actions are remembered so they
                        // stay the same instances across recompositions.
                        Tab.Settings -> PhoneKey.SettingsTab(version, inset, language.orEmpty(), { setLanguage(LANGUAGES[it]) },
                            scan, remember { FixedRouteAction(routes, 0) }, remember { FixedRouteAction(routes, 5) }, useAsBridge)
                    }
                    // The selected index passed below is tab.ordinal, so this list has to stay in
                    // Tab's declaration order.
                    val tabs = listOf(
                        TabItem(Icons.Filled.Email, stringResource(R.string.client_tab_chats), unread),
                        TabItem(Icons.Filled.Call, stringResource(R.string.client_tab_calls)),
                        TabItem(Icons.Filled.Person, stringResource(R.string.client_tab_contacts)),
                        TabItem(Icons.Filled.Folder, stringResource(R.string.client_tab_files)),
                        TabItem(Icons.Filled.Settings, stringResource(R.string.screen_settings), dot = !Client.connected && Client.prefs.paired),
                    )
                    // Remembered so the selector is built once; tabState is cast unchecked to
                    // MutableState<Any?> for StateUpdate.
                    FloatingTabBar(tabs, tab.ordinal, remember { val select = StateUpdate(tabState as MutableState<Any?>, 0); { i: Int -> select(i); Unit } }, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }

    /** The companion call service saw a call come, change or go. */
    fun changed() {
        // Does nothing when no onChange handler is set.
        CompanionCalls.onChange?.invoke()
    }

    /** The log lines about calls, call audio and the engine, for a report. */
    fun callAudioLines(lines: List<String>): List<String> =
        lines.filter { line -> listOf("call", "Call", "audio", "Engine", "engine").any { it in line } }.takeLast(80)

    /**
     * Pairing from a `zenvavan://pair?key=…&host=…&name=…` text (a link, a scanned code or a typed
     * one): once confirmed, the key and the bridge's addresses are stored and the link starts.
     */
    fun offerPairing(activity: Activity, text: String) {
        // A parse exception becomes null, which leads to the prompt dialog below.
        val uri = runCatching { Uri.parse(text.trim()) }.getOrNull()
        val key = uri?.takeIf { it.scheme == "zenvavan" && it.host == "pair" }?.getQueryParameter("key")
        // A key that pairingKeyBytes cannot turn into bytes is refused the same way as a missing
        // one, and nothing is stored.
        if (key == null || app.zenvavan.protocol.Secure.pairingKeyBytes(key) == null) {
            AlertDialog.Builder(activity).setMessage(R.string.client_scan_prompt).setPositiveButton(android.R.string.ok, null).show()
            return
        }
        // Hosts may repeat the parameter or be comma-joined. For example, host=a,b&host=c gives
        // [a, b, c].
        val hosts = uri.getQueryParameters("host").flatMap { it.split(",") }
        // Without a name, the first host is shown, or an empty message when there are no hosts.
        val name = uri.getQueryParameter("name") ?: hosts.firstOrNull().orEmpty()
        // Nothing is stored until OK is tapped; cancel leaves the earlier pairing untouched.
        AlertDialog.Builder(activity)
            .setTitle(R.string.ios_scan)
            .setMessage(name)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Client.init(activity)
                // Client.init runs before the prefs are written, and the key and hosts are in
                // place before PhoneKey.start.
                Client.prefs.pairingKey = key
                Client.prefs.hosts = hosts
                PhoneKey.start(activity)
                // Called last, after the new pairing is stored and the link has been started.
                Client.changed()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Writes the bridge's keys again (a new engine token file) by restarting its service, then the screen. */
    fun installKeysAndRestart(state: AppState, activity: Activity) {
        // The same intent is used to stop and then start, so the service comes back with a fresh
        // start.
        val service = Intent(activity, BridgeService::class.java)
        activity.stopService(service)
        // Started as a foreground service, which Android requires for a service started this way.
        activity.startForegroundService(service)
        // The state is refreshed before recreate, so the rebuilt activity reads the new values.
        state.refresh()
        activity.recreate()
    }

    /** The scanner as the pairing code needs it: QR only, quiet, any orientation. */
    fun scanOptions(): ScanOptions = ScanOptions()
        .setDesiredBarcodeFormats("QR_CODE")
        .setBeepEnabled(false)
        .setOrientationLocked(false)

    /** First start: which role this phone takes. */
    @Composable
    fun RoleChooser(onBridge: () -> Unit, onClient: () -> Unit) {
        // Centres the logo, title and both role buttons in the screen with 24 dp of padding.
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.logo_mark), contentDescription = null, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.role_title), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // The bridge role gets the filled button and the client role the outlined one.
            Button(onClick = onBridge, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_bridge)) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onClient, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_client)) }
        }
    }

    /** A page of the other role: says so, with the way to choose the role again (compiled call form). */
    @Suppress("UNCHECKED_CAST")
    fun NotThisRole(onChoose: () -> Unit, composer: Composer, changed: Int) {
        // Takes the composer and change flags itself and runs the composable body through an
        // unchecked cast to a plain (Composer, Int) function. It therefore has to be called from
        // inside a composition.
        val body: @Composable () -> Unit = {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.client_role_dialog_text), textAlign = TextAlign.Center)
                TextButton(onClick = onChoose) { Text(stringResource(R.string.client_settings_role_title)) }
            }
        }
        (body as (Composer, Int) -> Unit)(composer, changed)
    }

    /**
     * The signed-in bridge app's pages, by [screen]: the compiled five-page switch (home with its
     * setup steps, settings, advanced, account and the walkthrough), with the permission request
     * its setup steps launch; [content] draws over them.
     */
    @Composable
    fun PageHost(
        screen: MainActivity.Screen,
        setScreen: (MainActivity.Screen) -> Unit,
        brand: GuideBrand,
        padding: PaddingValues,
        activity: MainActivity,
        scanQr: () -> Unit,
        language: () -> String?,
        setLanguage: (String) -> Unit,
        content: @Composable () -> Unit,
    ) {
        // Each permission answer goes to answered first, then the app state is refreshed so the
        // setup steps redraw.
        val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            answered(activity, it)
            activity.state.refresh()
        }
        // Remembered so the walkthrough step survives recomposition; it starts at step 0.
        val guideStep = remember { mutableIntStateOf(0) }
        // Has no storage of its own: reads return the screen parameter and writes go to setScreen.
        // A new adapter is made on each composition.
        val screenState = object : MutableState<MainActivity.Screen> {
            override var value: MainActivity.Screen
                get() = screen
                set(value) = setScreen(value)
            override fun component1() = value
            // Returns the caller's setter itself, so destructuring gives the same function writes
            // go through.
            override fun component2() = setScreen
        }
        // Run with the current composer so the pages join this composition; drawing them before
        // content puts content on top.
        ScreenBodies(activity, permissions, screenState, guideStep, 0).invoke(padding, currentComposer, 0)
        content()
    }

    /** A scanned pairing code waiting for its confirmation, and the scanner's button. */
    @Composable
    fun QrScanHost(confirmQr: Any?, setConfirm: (Any?) -> Unit, scanQr: () -> Unit) {
        // A safe cast, so a context that is not an Activity skips pairing instead of throwing.
        val activity = LocalContext.current as? Activity
        LaunchedEffect(confirmQr) {
            // Clearing to null after offering means the same code can be offered again if it is
            // scanned again; the rerun that follows with null does nothing.
            if (confirmQr != null && activity != null) {
                offerPairing(activity, confirmQr.toString())
                setConfirm(null)
            }
        }
    }
}

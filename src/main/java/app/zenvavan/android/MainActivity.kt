package app.zenvavan.android

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.GuideBrand
import app.zenvavan.android.ui.GuideScreen
import app.zenvavan.android.ui.ZenvavanTheme
import app.zenvavan.android.ui.UpdateRequiredScreen
import com.journeyapps.barcodescanner.ScanContract

/**
 * Host activity: role chooser, second-phone client or bridge app; handles zenvavan:// deep links.
 */
class MainActivity : ComponentActivity() {

    /** Page shown in the signed-in app; back returns to [HOME]. Ordinals run from HOME (0) to GUIDE (4). */
    enum class Screen { HOME, SETTINGS, ADVANCED, ACCOUNT, GUIDE }

    lateinit var state: AppState
    var openAccount by mutableStateOf(false)
    var updateRequired by mutableStateOf<AppUpdates.Info?>(null)

    /** null = asking, "bridge" = keys broker, "client" = second phone. */
    private var role by mutableStateOf<String?>(null)

    @Composable
    private fun App() {
        val screenState = rememberSaveable { mutableStateOf(Screen.HOME) }
        var screen by screenState
        var confirmQr by rememberSaveable { mutableStateOf<Any?>(null) }
        val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
            val contents = result.contents
            if (contents != null) SecondPhone.offerPairing(this@MainActivity, contents)
        }
        LaunchedEffect(Unit) { updateRequired = AppUpdates.required(this@MainActivity) }
        // Back returns to the home page first, then leaves the app.
        BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }
        // Reacts to a deep link asking for the account page.
        LaunchedEffect(openAccount) { CoroutineSteps(this@MainActivity, screenState, 0).invoke(this) }
        // A signed-out user sees the guide, with a bottom button that reinstalls keys and
        // restarts.
        if (!state.account.signedIn) {
            Scaffold(
                containerColor = MaterialTheme.colorScheme.surface,
                bottomBar = {
                    NavigationBar(windowInsets = WindowInsets.navigationBars) {
                        NavigationBarItem(
                            selected = false,
                            onClick = {
                                SecondPhone.installKeysAndRestart(state, this@MainActivity)
                            },
                            icon = { Icon(Icons.Filled.RestartAlt, null) },
                            label = { Text(getString(R.string.guide_reinstall)) },
                        )
                    }
                },
            ) { padding ->
                GuideScreen(
                    state = state,
                    brand = guideBrand(),
                    openAccount = screen != Screen.HOME,
                    padding = padding,
                    mainActivity = this,
                    language = ::language,
                    setLanguage = ::setLanguage,
                )
            }
        } else {
            Scaffold(
                containerColor = MaterialTheme.colorScheme.surface,
                // The full top bar: logo and name on home with its settings and account buttons,
                // else the page's title and back.
                topBar = { ZenvavanApp(screenState) },
            ) { padding ->
                val scanQr: () -> Unit = { scan.launch(SecondPhone.scanOptions()) }
                SecondPhone.PageHost(screen, { screen = it }, guideBrand(), padding,
                    this@MainActivity, scanQr, ::language, ::setLanguage) {
                    SecondPhone.QrScanHost(confirmQr, { confirmQr = it }, scanQr)
                }
            }
        }
    }

    @Composable
    private fun Root() {
        val required = updateRequired
        when {
            // The update screen takes precedence over the role chooser and both apps.
            required != null -> {
                UpdateRequiredScreen(required) {
                    try {
                        // If no app can open the link, the exception is swallowed and the tap does
                        // nothing.
                        startActivity(AppUpdates.downloadIntent(this, required))
                    } catch (_: Exception) {
                    }
                }
            }
            role == null -> SecondPhone.RoleChooser(
                onBridge = { chooseRole("bridge") },
                onClient = { chooseRole("client") },
            )
            role == "client" -> SecondPhone.App(language(), setLanguage = ::setLanguage, useAsBridge = ::useAsBridge)
            else -> App()
        }
    }

    /** Per-app language (API 33+); empty tag = system default. */
    fun setLanguage(tag: String) {
        // LocaleManager exists only from API 33; below that the choice is ignored.
        if (android.os.Build.VERSION.SDK_INT < 33) {
            return
        }
        val manager = getSystemService(android.app.LocaleManager::class.java)!!
        manager.applicationLocales = if (tag.isEmpty()) {
            android.os.LocaleList.getEmptyLocaleList()
        } else {
            android.os.LocaleList.forLanguageTags(tag)
        }
    }

    /** Per-app language; "" = system default, null below API 33. */
    fun language(): String? {
        if (android.os.Build.VERSION.SDK_INT < 33) {
            return null
        }
        val locales = getSystemService(android.app.LocaleManager::class.java)!!.applicationLocales
        // locales[0] cannot be null after the isEmpty check. Only the language part is returned,
        // so "pt-BR" gives "pt".
        return if (locales.isEmpty) "" else locales[0]!!.language
    }

    /** Switches this phone to the bridge role. */
    private fun useAsBridge() {
        chooseRole("bridge")
    }


    fun chooseRole(value: String) {
        // apply() writes in the background; role below updates the UI without waiting for the
        // write.
        state.prefs.prefs.edit().putString("role", value).apply()
        if (value == "client") {
            // The client is initialised before role changes, so the client UI composed by the new
            // role finds it ready.
            app.zenvavan.android.client.Client.init(this)
        }
        role = value
        if (value == "bridge" && state.enabled) startForegroundService(android.content.Intent(this, BridgeService::class.java))
    }

    /** Deep links: zenvavan://pair?… — pairing key (second phone) or account settings page. */
    private fun handleLink(intent: android.content.Intent?) {
        // Notification tap (client role): open the conversation it belongs to.
        intent?.getStringExtra("app.zenvavan.android.client.CONVERSATION")?.let {
            // The conversation extra is only used in the client role. Otherwise handling falls
            // through to the link data below.
            if (role == "client") {
                app.zenvavan.android.client.Client.openConversation = it
                app.zenvavan.android.client.Client.changed()
                return
            }
        }
        val data = intent?.data ?: return
        if (data.scheme != "zenvavan") return
        if (data.host != "pair") {
            openAccount = true
            return
        }
        // A pairing link with no role yet picks the client role first. A bridge install ignores
        // pairing links.
        if (role == null) chooseRole("client")
        if (role == "client") {
            SecondPhone.offerPairing(this, data.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        state = AppState(this)
        // No stored role but existing bridge keys or token: this is a bridge install.
        val prefs = state.prefs.prefs
        var savedRole = prefs.getString("role", null)
        if (savedRole == null) {
            // A missing role with existing bridge keys or a token means a bridge install. The
            // inferred role is stored so later launches skip this check; with neither key present
            // the role stays null and the chooser is shown.
            savedRole = if (prefs.contains("pairing_key") || prefs.contains("engine_token")) {
                "bridge"
            } else {
                null
            }
            if (savedRole != null) {
                prefs.edit().putString("role", savedRole).apply()
            }
        }
        role = savedRole
        if (role == "client") {
            app.zenvavan.android.client.Client.init(this)
        }
        handleLink(intent)
        // This is read before setContent so that the first frame can already show the update
        // screen.
        updateRequired = AppUpdates.required(this)
        // Recompose when the update info changes while the activity is open.
        AppUpdates.onChange = { updateRequired = AppUpdates.required(this) }
        setContent {
            ZenvavanTheme {
                Root()
            }
        }
    }

    /** A deep link while the activity is open arrives here, not via onCreate. */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onDestroy() {
        // The updates callback holds this activity; the next activity sets its own in onCreate.
        AppUpdates.onChange = null
        super.onDestroy()
    }

    override fun onPause() {
        // Cleared before super.onPause, mirroring onResume, where it is set after super.onResume
        // and only in the client role.
        app.zenvavan.android.client.Client.inForeground = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val context = applicationContext
        // The load runs on the worker with the application context, so the activity is not held.
        // The line below may still read the previous result; onChange updates it when loading
        // finishes.
        AppUpdates.worker.execute(AppUpdatesRunnable(context, 3))
        updateRequired = AppUpdates.required(this)
        if (role == "client") {
            app.zenvavan.android.client.Client.inForeground = true
        }
        if (role == "bridge") {
            // A bridge switched on runs its service whenever the app opens; the home reads its status.
            if (state.enabled) setEnabled(true)
            BridgeService.instance?.lookForClients(true)
        }

        // The account is only refreshed for a signed-in bridge, on its own thread so onResume does
        // not block on it.
        if (role != "bridge" || !state.accountStore.signedIn) {
            return
        }
        Thread {
            state.accountStore.refresh()
        }.start()
    }

    fun test(kind: String, branch: List<Int>, height: Int) {
        val bridge = BridgeService.instance
        // Without a running bridge service there is nothing to run the test on.
        if (bridge == null) {
            Toast.makeText(this, R.string.toast_turn_on_bridge, Toast.LENGTH_SHORT).show()
            return
        }
        // The test runs on the bridge's executor, not the main thread, so the toast only says it
        // is queued.
        bridge.bridge.execute { bridge.runTest(kind, branch, height) }
        Toast.makeText(this, R.string.toast_test_queued, Toast.LENGTH_SHORT).show()
    }

    /** Turns the bridge on or off, now and after a reboot. */
    fun setEnabled(on: Boolean) {
        state.prefs.prefs.edit().putBoolean("start_on_boot", on).apply()
        state.enabled = on
        val service = android.content.Intent(this, BridgeService::class.java)
        if (on) startForegroundService(service) else stopService(service)
        state.refresh()
    }

    /** Shares the diagnostics report; its body is the bound reference's. */
    fun shareDiagnostics() {
        MainActivityRootAction(0, this, MainActivity::class.java, "shareDiagnostics", "shareDiagnostics()V", 0, 0, 8).invoke()
    }

    /** Copies the adb command that starts the engine; its body is the bound reference's. */
    fun copyAdbCommand() {
        MainActivityRootAction(0, this, MainActivity::class.java, "copyAdbCommand", "copyAdbCommand()V", 0, 0, 9).invoke()
    }

    /** [Root] in the compiled call form that the compiled bodies use. */
    @Suppress("UNCHECKED_CAST")
    fun Root(changed: Int, composer: androidx.compose.runtime.Composer) {
        val body: @Composable () -> Unit = { Root() }
        (body as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, changed)
    }

    /** [App] in the compiled call form that the compiled bodies use. */
    @Suppress("UNCHECKED_CAST")
    fun App(changed: Int, composer: androidx.compose.runtime.Composer) {
        val body: @Composable () -> Unit = { App() }
        (body as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, changed)
    }

    companion object {
        /** The second phone's keep-awake switch: stored, and the link service started again to apply it. */
        fun onKeepAwake(flow: app.zenvavan.android.client.ClientPrefs, context: android.content.Context, on: Boolean) {
            flow.block.edit().putBoolean("keep_awake", on).apply()
            app.zenvavan.android.client.PhoneKey.stop(context)
            app.zenvavan.android.client.PhoneKey.start(context)
            app.zenvavan.android.client.Client.changed()
        }

        /**
         * The manufacturer name is lowercased so matching ignores case. Unknown makers get
         * DEFAULT.
         */
        fun guideBrand(): GuideBrand = when (Build.MANUFACTURER.lowercase()) {
            "xiaomi", "poco", "redmi" -> GuideBrand.XIAOMI
            "samsung" -> GuideBrand.SAMSUNG
            else -> GuideBrand.DEFAULT
        }

    }

}

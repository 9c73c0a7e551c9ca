/*
 * Drives the sign-in and account screens inside MainActivity against an in-process AccountServer.
 * The server's URL is written to the account prefs before each test. Screens are hosted through
 * setContent and read through the activity's ImageComposeScene. Nodes are found by exact text and
 * driven through their SetText and OnClick semantics actions. until renders repeatedly so the
 * screens' background work can land. Each hosted page is also saved as a PNG under target/screens.
 */
package app.zenvavan.android.ui

import android.content.Intent
import app.zenvavan.android.MainActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zenvavan.android.Prefs
import app.zenvavan.android.R
import app.zenvavan.android.data.ApiException
import app.zenvavan.server.AccountServer
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * One server per test instance, started at construction and stopped in stop.
     */
    private val server = AccountServer().start()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // commit writes synchronously, so the URL is stored before any screen is shown.
        Prefs(activity).account.prefs.edit().putString("server_url", server.url).commit()
    }

    @After
    fun stop() {
        server.stop()
    }

    /** Hosts [content] as setContent does, and leaves a picture of it in target/screens/[page].png. */
    private fun show(page: String, content: @Composable () -> Unit): ImageComposeScene {
        activity.setContent(content = content)
        // The first picture is taken as soon as the content is set, before any waiting.
        return activity.composeScene!!.also { it.picture(page) }
    }

    private fun ImageComposeScene.picture(page: String) =
        File("target/screens").apply { mkdirs() }.resolve("$page.png").writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)

    /**
     * Merged nodes carry their children's text, so a button's label is found on the node that
     * holds its click action.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * first throws NoSuchElementException when no node has exactly this text.
     */
    private fun ImageComposeScene.node(text: String) = nodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    /** Renders until [done] holds: the screen's coroutines go on between frames. */
    private fun ImageComposeScene.until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // On timeout the message lists every node's text, showing how far the screen got.
            check(System.currentTimeMillis() < end) { "timed out: " + nodes().map { it.config.getOrNull(SemanticsProperties.Text) } }
            // The main looper is idled, then snapshot changes are applied, then the scene is
            // rendered. In that order, work posted by the screen and state written off the main
            // thread both show in this frame.
            ShadowLooper.idleMainLooper()
            // What background threads wrote to the screen's state, as Android's UI thread applies it.
            Snapshot.sendApplyNotifications()
            render()
            Thread.sleep(20)
        }
    }

    private fun ImageComposeScene.type(label: Int, text: String) {
        // Fails if the node has no SetText action. The render afterwards lets the typed value
        // show.
        node(activity.getString(label)).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        render()
    }

    private fun ImageComposeScene.click(label: Int) {
        node(activity.getString(label)).config[SemanticsActions.OnClick].action!!()
        render()
    }

    private fun ImageComposeScene.shows(label: Int) =
        nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == activity.getString(label) } }

    @Test
    fun signInSendsTheCodeShowsAWrongCodesErrorAndStoresTheAccount() {
        var done = false
        val scene = show("sign-in") { SignInScreen(PaddingValues()) { done = true } }
        val tel = "+15550100"
        scene.type(R.string.signin_tel, tel)
        scene.click(R.string.signin_send)
        scene.until { scene.shows(R.string.signin_verify) }
        // The server records the code it issued for each number; first holds the code.
        val code = server.codes.getValue(tel).first

        // A code that surely differs from the real one: 222222 when the real code is 111111, and
        // 111111 otherwise.
        scene.type(R.string.signin_code, if (code == "111111") "222222" else "111111")
        scene.click(R.string.signin_verify)
        scene.until { scene.shows(R.string.signin_error_code) }
        scene.picture("sign-in")
        // The error leaves the screen open, so the finish callback has not run.
        assertTrue(!done)

        scene.type(R.string.signin_code, code)
        scene.click(R.string.signin_verify)
        scene.until { done }
        assertTrue(Prefs(activity).account.signedIn)
    }

    @Test
    fun accountPageListsThePlansTrialStaysUnpaidCheckoutOpensThePayLinkAndSignOutClearsTheToken() {
        val prefs = Prefs(activity)
        val tel = "+15550101"
        // Each call asks for and verifies a fresh code, so calling it twice gives two sessions for
        // one number.
        fun signIn(): JSONObject {
            prefs.call("POST", "auth/code", JSONObject().put("tel", tel))
            return prefs.call("POST", "auth/verify", JSONObject().put("tel", tel).put("code", server.codes.getValue(tel).first))
        }
        val user = signIn()
        // The same number signed in on another phone.
        val other = signIn().getString("token")
        // The first session's token and user are stored the way a sign-in leaves them.
        prefs.account.prefs.edit().putString("token", user.getString("token")).commit()
        prefs.account.saveUser(user.getJSONObject("user"))
        val state = AppState(activity)
        var closed = false
        val scene = show("account") { AccountScreen(state, PaddingValues()) { closed = true } }
        // The plans are loaded from the server, and the screen waits until a plan named Monthly
        // shows.
        scene.until { scene.nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Monthly" } } }
        scene.picture("account")

        scene.click(R.string.plan_start_free)
        // Starting the free trial sets trial_available to false in prefs. The default of true
        // means a missing key keeps the loop waiting.
        scene.until { !prefs.account.prefs.getBoolean("trial_available", true) }
        assertFalse(state.account.active)

        scene.click(R.string.plan_buy)
        // Buying starts a view intent, and its link must begin with the server's URL followed by
        // pay/.
        scene.until { shadowOf(activity).peekNextStartedActivity() != null }
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString!!.startsWith(server.url + "pay/"))

        scene.click(R.string.account_sign_out)
        scene.until { closed }
        assertFalse(prefs.account.signedIn)
        assertNull(prefs.account.prefs.getString("token", null))
        // The other phone's session stays; a trial on a plan that has none is refused.
        prefs.account.prefs.edit().putString("token", other).commit()
        assertEquals("no_trial", assertThrows(ApiException::class.java) { prefs.call("POST", "plans/2/trial") }.code)
    }
}

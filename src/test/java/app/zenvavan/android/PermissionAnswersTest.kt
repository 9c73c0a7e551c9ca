/*
 * Drives MainActivity under Robolectric as a signed-in bridge user whose call permissions start
 * out denied, and answers the call permissions step's permission request three times. The local
 * allow helper always runs the same order: idle the main looper, render, click the topmost Allow,
 * answer the started permission request with the given result, then idle and render again. The
 * first denial must show no toast. The second must show the open-settings toast and start the
 * app-details settings screen for this package. A grant must then remove the step's title from the
 * screen.
 */
package app.zenvavan.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.ui.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionAnswersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Merged nodes come back with a button and its label as one node holding the click action,
     * which allow relies on when it clicks the node found by its text; the match is exact.
     */
    private fun ImageComposeScene.labels(text: String) = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    @Test
    fun callPermissionsRefusedTwiceOpenTheAppsSettingsAndGrantedTheStepGoesOn() {
        // Committed synchronously, before the activity is built, so its setup already sees the
        // role and the token.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "bridge").commit()
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        // A new user: the call permissions not granted yet.
        shadowOf(app).denyPermissions(*AppState.REQUIRED.toTypedArray())
        // The phone's shared storage, which the home asks about all-files access.
        ShadowEnvironment.addExternalDir("storage")
        // setup() takes the activity through create, start and resume, so the Compose scene exists
        // when the next line reads it.
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup().get()
        val scene = activity.composeScene!!
        val title = activity.getString(R.string.setup_call_permissions_title)

        /** Taps the call permissions step's Allow (the first on the page) and gives Android's answer. */
        fun allow(answer: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            scene.render()
            // minBy throws if no Allow label is on screen, so a missing step fails here.
            scene.labels(activity.getString(R.string.setup_action_allow)).minBy { it.boundsInRoot.top }
                .config[SemanticsActions.OnClick].action!!()
            // Android's permission dialog, started for the activity, and its answer.
            val ask = shadowOf(activity).nextStartedActivityForResult.intent
            // The names are read back from the request itself, so the answer covers exactly the
            // permissions that were asked for.
            val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // Granting through the shadow before the result is delivered means any permission
            // check made on the result already sees the grant; on a denial they stay as denied at
            // the start.
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*names)
            // The answer is repeated once per name; for example, two names and PERMISSION_DENIED
            // give [-1, -1].
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer }))
            // Work the result posted to the main thread runs before the frame is rendered.
            shadowOf(Looper.getMainLooper()).idle()
            scene.render()
        }

        allow(PackageManager.PERMISSION_DENIED)
        assertNull(ShadowToast.getLatestToast())
        allow(PackageManager.PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.permissions_open_settings), ShadowToast.getTextOfLatestToast())
        // The permission request was already taken off the queue by allow, so this is the next
        // activity started after it.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)

        // The step is still shown after two refusals, so it is the grant below that removes it.
        assertFalse(scene.labels(title).isEmpty())
        allow(PackageManager.PERMISSION_GRANTED)
        assertTrue(scene.labels(title).isEmpty())
    }
}

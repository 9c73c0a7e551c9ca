package app.zenvavan.android.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.R
import app.zenvavan.android.ui.CallCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeHostTest {
    private fun ImageComposeScene.texts(): Map<String, Rect> = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot } }
        .toMap()

    @Test
    fun screenShowsCompiledAndIdiomaticBodiesAndTapsReachTheAppsAction() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var picked: List<Uri>? = null
        activity.setContent {
            MaterialTheme {
                Column {
                    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { picked = it }
                    // The files tab's upload action (kind 1) under a label drawn by a compiled body.
                    TextButton(ClientOtherUiKtExternalSyntheticLambda47(launcher, 1)) {
                        ClientContactsLambda5(null, 0).invoke(currentComposer, 0)
                    }
                    CallCard("ringing", "Ann", availability = true, androidPeer = false)
                }
            }
        }
        val scene = activity.composeScene!!
        scene.render()
        val texts = scene.texts()
        assertNotNull(texts[activity.getString(R.string.call_ringing)])
        assertNotNull(texts["Ann · " + activity.getString(R.string.call_audio_on_iphone)])
        val label = texts.getValue(activity.getString(R.string.client_contact_add))

        scene.sendPointerEvent(PointerEventType.Press, label.center)
        scene.sendPointerEvent(PointerEventType.Release, label.center)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)

        val uri = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), picked)
    }
}

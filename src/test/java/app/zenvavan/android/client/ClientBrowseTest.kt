package app.zenvavan.android.client

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import app.zenvavan.android.BridgeService
import app.zenvavan.android.R
import app.zenvavan.android.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

// Linked as in ClientFilesTest; a class of its own, as the app's objects keep the first test's
// application for the rest of the process.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ClientBrowseTest {
    private val bridge = LoopbackBridge(ByteArray(32) { it.toByte() })
    private val bridgePhone = Robolectric.buildService(BridgeService::class.java).create()
    /** This test's own folder on the bridge's shared storage. */
    private val folder = File(Start.STORAGE, "zenvavan-test-" + System.nanoTime())

    @After
    fun close() {
        bridge.close()
        bridgePhone.destroy()
        folder.deleteRecursively()
    }

    @Test
    fun bridgesFolderIsBrowsedAndItsFileOpensOnTheSecondPhone() {
        Start.sharedStorage()
        folder.mkdirs()
        File(folder, "notes.txt").writeText("hello from the bridge")
        File(folder, "list.txt").writeText("milk")
        bridge.files = bridgePhone.get().client
        val screen = ClientAppScreen(bridge)
        val app = screen.app
        // The download goes to this phone's Download/Zenvavan, as the first row it adds there.
        val download = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(download, saved)

        screen.tap(app.getString(R.string.client_tab_files))
        screen.tap("Internal shared storage")
        screen.tap(folder.name)
        screen.shown("list.txt")
        screen.tap("notes.txt")
        val view = LoopbackBridge.await("the file opened") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(download, view.data)
        assertEquals("hello from the bridge", saved.toString())
    }
}

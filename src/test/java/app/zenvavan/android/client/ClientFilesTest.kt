/*
 * Uploads a file picked through a content URI from the second phone and checks where it lands and
 * how a refusal surfaces. The Picked provider answers the name-and-size query, and the file's
 * bytes come from a stream registered on the shadow resolver. The loopback bridge's files handler
 * is the client of a BridgeService built in the same test, so uploadPickedFile writes through that
 * service into the public Downloads folder.
 */
package app.zenvavan.android.client

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.mutableStateOf
import app.zenvavan.android.BridgeService
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClientFilesTest {
    private val bridge = LoopbackBridge(ByteArray(32) { it.toByte() })
    /**
     * Built per test so the bridge side's file handling has a live service; close destroys it
     * after closing the loopback bridge.
     */
    private val bridgePhone = Robolectric.buildService(BridgeService::class.java).create()

    @After
    fun close() {
        bridge.close()
        bridgePhone.destroy()
    }

    /** What the system's file picker hands on: a document with its name and size (its bytes are registered with the resolver). */
    class Picked : ContentProvider() {
        override fun onCreate() = true

        /**
         * Every query returns one row whatever the projection. The row holds the URI's decoded
         * last path segment as the display name and a size of 5, the length of "hello".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, 5)) }

        /**
         * The test only queries this provider; the remaining operations return null or zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedFileUploadsIntoTheBridgesDownloadZenvavan() {
        val app = RuntimeEnvironment.getApplication()
        // Gives Robolectric an external storage directory, so the public Downloads folder exists
        // for the upload to write into.
        ShadowEnvironment.addExternalDir("storage")
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        // Points the loopback bridge's file handling at the bridge service's client, so uploads
        // reach that code.
        bridge.files = bridgePhone.get().client
        bridge.pair(app)
        Robolectric.buildService(ClientService::class.java).create()
        // The upload needs an open link, so the test waits until the client's link has a writer.
        await("the link") { Client.link?.writer }
        // A name that climbs out of the folder is kept to its last part.
        val picked = Uri.parse("content://picked/..%2Fnotes.txt")
        shadowOf(app.contentResolver).registerInputStream(picked, "hello".byteInputStream())

        val sending = mutableStateOf<Transfer?>(null)
        val name = uploadPickedFile(app, picked, sending, mutableStateOf(false))
        // The encoded slash keeps ../notes.txt as one path segment, so the provider reports that
        // as the display name, and the upload cuts it to notes.txt.
        assertEquals("notes.txt", name)
        // The copy is expected in a Zenvavan folder under the public Downloads directory.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zenvavan/$name")
        assertEquals("hello", saved.readText())

        // A bridge that turns the files channel away: the upload gives its refusal.
        bridge.files = null
        val refused = assertThrows(FileError::class.java) { uploadPickedFile(app, picked, sending, mutableStateOf(false)) }
        // The thrown FileError carries the second part of the refusal recorded by the bridge's
        // phone.
        assertEquals(bridge.phone.get().refusal()!!.second, refused.message)
    }
}

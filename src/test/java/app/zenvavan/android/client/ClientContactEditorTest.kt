/*
 * Opens the contacts tab and checks Sara's row, then adds a contact through the editor that the +
 * button opens. It checks the contact_set frame the editor sends. The editor's two fields are
 * addressed by index: 0 takes the name and 1 the number.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientContactEditorTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun contactEditorSendsContactSet() {
        val screen = ClientAppScreen(bridge)
        screen.tap(screen.app.getString(R.string.client_tab_contacts))
        // Sara's row shows her first number, with the call button that a number brings.
        screen.shown("+98 912 000 0002")
        screen.shown(screen.app.getString(R.string.client_dial_button))
        screen.tap("+")
        screen.type(0, "Nima")
        screen.type(1, "09120000009")
        screen.tap(screen.app.getString(R.string.client_contact_save))
        val set = bridge.frame("contact_set")
        // Only the first entry of numbers is checked, and it must hold the number exactly as
        // typed.
        assertEquals("Nima" to "09120000009", set.getString("name") to set.getJSONArray("numbers").getJSONObject(0).getString("number"))
    }
}

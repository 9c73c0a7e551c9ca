package app.zenvavan.android.client

import app.zenvavan.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so that the whole keypad and its call button fit.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ClientKeypadTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun keypadDialsTheNumberThroughTheBridge() {
        val screen = ClientAppScreen(bridge)
        screen.tap(screen.app.getString(R.string.client_tab_calls))
        "09120000002".forEach { screen.tap(it.toString()) }
        screen.tap(screen.app.getString(R.string.client_dial_button))
        assertEquals("09120000002", bridge.frame("dial").getString("number"))
    }
}

/*
 * Runs Prefs against an AccountServer started for each test instance and stopped after each test;
 * prefs() points the account's stored server_url at that server before any call. The first test
 * walks through sign-in: a code request, a second request refused as too_soon, a wrong code
 * refused as bad_code, and then the code the server recorded. It then stores the session as
 * sign-in does and checks the account. The second test checks that a refusal and an unreachable
 * server both leave call as an ApiException carrying a code.
 */
package app.zenvavan.android

import android.content.Context
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.License
import app.zenvavan.server.AccountServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and
     * recorded codes.
     */
    private val server = AccountServer().start()

    @After
    fun stop() = server.stop()

    private fun prefs() = Prefs(context).also {
        it.account.prefs.edit().putString("server_url", server.url).commit()
    }

    @Test
    fun signsInWithTheCodeTheServerSent() {
        val prefs = prefs()
        val tel = "+15550100"
        assertTrue(prefs.call("POST", "auth/code", JSONObject().put("tel", tel)).optBoolean("new_user"))
        val tooSoon = assertThrows(ApiException::class.java) {
            prefs.call("POST", "auth/code", JSONObject().put("tel", tel))
        }
        assertEquals("too_soon", tooSoon.code)
        assertTrue(tooSoon.retryAfter > 0)

        val body = JSONObject().put("tel", tel).put("device_id", prefs.random)
        val wrong = assertThrows(ApiException::class.java) {
            // The body is copied through its JSON text so the wrong code is not put into body,
            // which is reused below with the right code.
            prefs.call("POST", "auth/verify", JSONObject(body.toString()).put("code", "000000"))
        }
        assertEquals("bad_code", wrong.code)

        // As verify (SignInVerify.kt) stores the session.
        val resp = prefs.call("POST", "auth/verify", body.put("code", server.codes.getValue(tel).first))
        prefs.account.prefs.edit().putString("token", resp.getString("token")).commit()
        prefs.account.saveUser(resp.getJSONObject("user"))

        assertTrue(prefs.account.signedIn)
        assertEquals(tel, prefs.call("GET", "me").getJSONObject("user").getString("tel"))
        assertEquals(tel, prefs.account.prefs.getString("tel", null))
        assertEquals(License.State.CHECK_NEEDED, prefs.account.licenseState)
    }

    @Test
    fun refusalsAndUnreachableServersAreApiExceptions() {
        val prefs = prefs()
        // No token has been stored yet, so the server refuses with bad_token.
        assertEquals("bad_token", assertThrows(ApiException::class.java) { prefs.call("GET", "me") }.code)
        // Once the server is stopped, nothing listens at the stored URL and the failure surfaces
        // with the code network.
        server.stop()
        assertEquals("network", assertThrows(ApiException::class.java) { prefs.call("GET", "plans") }.code)
    }
}

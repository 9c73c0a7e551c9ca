package app.zenvavan.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The bridge's own preferences (the "bridge" file) and the account server's API, which is reached
 * at [AccountStore.serverUrl] with the signed-in token.
 */
class Prefs(context: Context, val account: AccountStore = AccountStore(context)) {
    val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("bridge", Context.MODE_PRIVATE)

    /**
     * Base64 of 32 random bytes, made on first use; removing "pairing_key" makes a new one, and
     * every paired device must then pair again.
     */
    val pairingKey: String
        get() = synchronized(Prefs::class.java) {
            prefs.getString("pairing_key", null) ?: Base64.encodeToString(
                ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP or Base64.URL_SAFE
            ).also { prefs.edit().putString("pairing_key", it).commit() }
        }

    /** The device id the server issues licences for: the one [AccountStore.licenseState] compares. */
    val random: String get() = account.deviceId

    /**
     * Sends [body] (or nothing) to [path], relative to the server address unless it is a whole
     * URL, and gives the JSON answer. Throws [ApiException] with the server's "error" code, or
     * "network" when the server can't be reached and "server" when its answer is not JSON.
     */
    fun call(method: String, path: String, body: JSONObject? = null, timeoutMs: Int = 20_000): JSONObject {
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path else account.serverUrl + path
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                account.prefs.getString("token", null)?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
        } catch (e: IOException) {
            throw ApiException("network")
        }
        try {
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val answer = try {
                JSONObject(text.ifEmpty { "{}" })
            } catch (e: JSONException) {
                throw ApiException("server")
            }
            if (status >= 400) {
                throw ApiException(answer.optString("error").ifEmpty { "server" }, answer.optInt("retry_after"))
            }
            return answer
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            throw ApiException("network")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the push relay to wake the iPhone at [target] (its token and push type). A call's push
     * ([ms] set) must get through within [ms]; when it doesn't, it goes again while [retry] says
     * the call still rings.
     */
    fun wake(
        target: Pair<String, String>,
        kind: String,
        id: String,
        alert: String,
        sound: Boolean,
        body: String?,
        devices: List<String>,
        sender: String,
        ms: Int?,
        retry: () -> Boolean,
    ): JSONObject {
        val message = JSONObject()
            .put("token", target.first)
            .put("push_type", target.second)
            .put("sandbox", prefs.getBoolean("push_sandbox", false))
            .put("kind", kind)
            .put("id", id)
            .put("alert", alert)
            .put("sound", sound)
            .put("body", body ?: JSONObject.NULL)
            .put("devices", JSONArray(devices))
            .put("sender", sender)
        val url = account.prefs.getString("push_url", null) ?: "https://relay.example/api/v1/wake"
        while (true) {
            try {
                return call("POST", url, message, ms ?: 20_000)
            } catch (e: ApiException) {
                if (e.code != "network" || ms == null || !retry()) throw e
            }
        }
    }
}

package app.zenvavan.android.ui

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState

import app.zenvavan.android.Prefs
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Checks the entered code and calls onDone once the session is stored.
// Failures other than ApiException propagate and leave busy set.
suspend fun verify(
    ctx: Context,
    tel: MutableState<String>,
    code: MutableState<String>,
    referral: MutableState<String>,
    newUser: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    onDone: () -> Unit
) {
    busy.value = true
    error.value = null
    try {
        // Network and storage work stays off the caller's thread; the state objects are only read
        // there.
        withContext(Dispatchers.IO) { submitVerification(ctx, tel, code, referral, newUser) }
        // Runs back on the caller's dispatcher, and only after the token and user were stored
        // without error.
        onDone()
    } catch (e: ApiException) {
        error.value = errorText(e.code)
    }
    busy.value = false
}

// Sends the code to the server, then saves the returned token and user.
private fun submitVerification(
    ctx: Context,
    tel: MutableState<String>,
    code: MutableState<String>,
    referral: MutableState<String>,
    newUser: MutableState<Boolean>
) {
    val p = Prefs(ctx)
    val store: AccountStore = p.account
    val body = JSONObject()
        .put("tel", tel.value)
        .put("code", code.value)
        .put("device_id", p.random)
        .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("app_version", "1.0.16")
    // The referral code only counts for new accounts.
    if (newUser.value && referral.value.isNotBlank()) body.put("referral_code", referral.value.trim())
    val resp = p.call("POST", "auth/verify", body)
    // A response lacking token or user throws JSONException, which verify does not catch. apply
    // writes the token asynchronously.
    store.prefs.edit().putString("token", resp.getString("token")).apply()
    store.saveUser(resp.getJSONObject("user"))
}

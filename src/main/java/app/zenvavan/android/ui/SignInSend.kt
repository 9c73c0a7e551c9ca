package app.zenvavan.android.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenvavan.android.CoroutineSteps
import app.zenvavan.android.data.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests a sign-in code for the entered number and starts the resend countdown.
// Failures other than ApiException propagate and leave busy set.
suspend fun send(
    ctx: Context,
    tel: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    newUser: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
    resendIn: MutableIntState
) {
    busy.value = true
    // Clears any earlier message so a retry does not show a stale error.
    error.value = null
    try {
        val needsName = withContext(Dispatchers.IO) { CoroutineSteps(ctx, tel, 4).invoke(this) as Boolean }
        newUser.value = needsName
        codeSent.value = true
        resendIn.intValue = 60
    } catch (e: ApiException) {
        error.value = errorText(e.code)
        // On too_soon the countdown uses the server's retryAfter instead of the usual 60.
        if (e.code == "too_soon") resendIn.intValue = e.retryAfter
    }
    busy.value = false
}

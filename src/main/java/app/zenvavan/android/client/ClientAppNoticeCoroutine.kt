/*
 * Runs one of two coroutine bodies chosen by classId. Id 0 shows the pending Client.notice as a
 * toast and clears it. Any other id logs out on the server and then signs out locally. create
 * builds a fresh instance with the same context and id. invoke then runs that instance at once by
 * passing a successful Unit result to invokeSuspend, and it returns Unit. Neither body contains a
 * suspension point, so each run finishes inside that single invokeSuspend call.
 */
package app.zenvavan.android.client

import android.content.Context
import android.widget.Toast

import app.zenvavan.android.Prefs
import app.zenvavan.android.R
import app.zenvavan.android.data.AccountStore

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.text.startsWith

import kotlinx.coroutines.CoroutineScope


internal class ClientAppNoticeCoroutine(private val appContext: Context,
                               completion: Continuation<Any?>?,
                               private val classId: Int) : SuspendLambda(2, completion),
        Function2<CoroutineScope, Continuation<*>, Any?> {
    /**
     * The receiver is ignored. Id 0 stays 0, and every other id is stored as 1, which takes the
     * same else paths.
     */
    override fun create(receiver: Any?,
                        continuation: Continuation<*>): ClientAppNoticeCoroutine {
        when (classId) {
            0 -> {
                return ClientAppNoticeCoroutine(appContext, continuation as Continuation<Any?>, 0)
            }

            else -> {
                return ClientAppNoticeCoroutine(appContext, continuation as Continuation<Any?>, 1)
            }
        }
    }

    override fun invoke(p1: CoroutineScope,
                        p2: Continuation<*>): Any? {
        when (classId) {
            0 -> {
                val scope = create(p1, p2) as ClientAppNoticeCoroutine
                val unit = Unit
                scope.invokeSuspend(Result.success(unit))
                return unit
            }

            else -> {
                val scope = create(p1, p2) as ClientAppNoticeCoroutine
                val unit = Unit
                scope.invokeSuspend(Result.success(unit))
                return unit
            }
        }
    }

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                val unit = Unit
                // Rethrows a failure handed in by the resumer before any work starts.
                `$result`.getOrThrow()
                var notice = Client.notice
                if (notice != null) {
                    // Clearing the notice before showing it means each notice is toasted at most
                    // once. Notices of any other kind are dropped without a toast.
                    Client.notice = null
                    if (notice == "delete_kept") {
                        Toast.makeText(appContext, R.string.client_delete_kept, Toast.LENGTH_LONG).show()
                    } else if (notice == "contact_saved") {
                        // The text names the peer from prefs and falls back to
                        // R.string.client_peer_default when peer is null.
                        Toast.makeText(
                                appContext,
                                appContext.getString(
                                        R.string.client_contact_saved,
                                        Client.prefs.peer ?: appContext.getString(R.string.client_peer_default)),
                                Toast.LENGTH_SHORT)
                            .show()
                    } else if (notice.startsWith("contact_error:")) {
                        // Shows only the text after the 14-character "contact_error:" prefix, so
                        // "contact_error:timeout" shows "timeout". The takeIf check always passes
                        // inside this branch.
                        Toast.makeText(
                            appContext,
                            notice.takeIf { it.startsWith("contact_error:") }?.substring(14)
                                ?: notice,
                            Toast.LENGTH_LONG)
                            .show()
                    }
                }
                return unit
            }

            else -> {
                `$result`.getOrThrow()
                // A new Prefs is built from appContext on each run.
                val prefs = Prefs(appContext)
                try {
                    prefs.call("POST", "auth/logout")
                } catch (e: Throwable) {
                    // A failed server logout still signs out locally
                }
                // Runs whether the logout call returned or threw.
                prefs.account.signOut()
                return Unit
            }
        }
    }
}

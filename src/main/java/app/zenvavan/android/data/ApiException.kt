package app.zenvavan.android.data

import java.io.IOException

/**
 * An account-server failure by its error code ("network", "server", "bad_token", "too_soon", or
 * what the server answered); [retryAfter] is the server's wait in seconds, 0 when it gave none.
 */
class ApiException(val code: String, val retryAfter: Int = 0) : IOException(code)

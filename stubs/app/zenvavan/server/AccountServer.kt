// Stands for the account server (sign-in, plans, referrals, reports, app updates) and its push relay: a plain stand-in that answers unpaid and never issues a licence.
package app.zenvavan.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the paths the app calls under `/api/v1/` on this machine's loopback: [url] is what the
 * app's "server_url" setting takes, [pushUrl] its "push_url". It keeps what it is told in memory.
 * Codes it would send by SMS are printed and kept in [codes].
 */
class AccountServer(port: Int = 0) {
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    class User(val tel: String, val referralCode: String, var referredBy: String?) {
        var trialAvailable = true
    }

    /** The last code sent to each number, and when. */
    val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, String>()
    val reports = JSONArray()
    val wakes = JSONArray()

    /** The release record "app/android" gives; change it to offer or require an update. */
    var release = JSONObject().put("latest", "1.0.16").put("minimum", "1.0.16")

    val plans = JSONArray()
        .put(JSONObject().put("id", 1).put("name", "Monthly").put("price", 400).put("duration_days", 30).put("trial", true))
        .put(JSONObject().put("id", 2).put("name", "Yearly").put("price", 4000).put("list_price", 4800)
            .put("discount_percent", 17).put("duration_days", 365).put("trial", false))

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"
    val pushUrl: String get() = url + "wake"

    init {
        server.createContext("/api/v1/") { exchange ->
            val (status, answer) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to JSONObject().put("error", "bad_request")
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(status: Int, code: String) = status to JSONObject().put("error", code)

    private fun userJson(user: User) = JSONObject()
        .put("tel", user.tel)
        .put("referral_code", user.referralCode)
        .put("trial_available", user.trialAvailable)
        .put("subscription", JSONObject.NULL)

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val method = exchange.requestMethod
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { tokens[it] }?.let { users[it] }
        when {
            method == "POST" && path == "auth/code" -> {
                val tel = body.getString("tel")
                val last = codes[tel]?.second ?: 0
                val wait = (last + 60_000 - System.currentTimeMillis()) / 1000
                if (wait > 0) return 429 to JSONObject().put("error", "too_soon").put("retry_after", wait)
                val code = (100000 + random.nextInt(900000)).toString()
                codes[tel] = code to System.currentTimeMillis()
                println("account server: code $code for $tel")
                return 200 to JSONObject().put("sent", true).put("new_user", !users.containsKey(tel))
            }
            method == "POST" && path == "auth/verify" -> {
                val tel = body.getString("tel")
                if (codes[tel]?.first != body.getString("code")) return error(400, "bad_code")
                codes.remove(tel)
                val account = users.getOrPut(tel) {
                    User(tel, "Z" + (10000 + random.nextInt(90000)), body.optString("referral_code").ifEmpty { null })
                }
                val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[token] = tel
                return 200 to JSONObject().put("token", token).put("user", userJson(account))
            }
            method == "GET" && path == "plans" -> return 200 to JSONObject().put("plans", plans)
            method == "GET" && path == "app/android" -> return 200 to release
            method == "POST" && path == "wake" -> {
                synchronized(wakes) { wakes.put(body) }
                return 200 to JSONObject().put("apns_ms", 0)
            }
            method == "GET" && path == "ping" -> return 200 to JSONObject().put("ok", true)
        }
        if (user == null) return error(401, "bad_token")
        // The listed plan that a trial or checkout path names.
        val plan = Regex("plans/(\\d+)/(trial|checkout)").matchEntire(path)?.let { match ->
            (0 until plans.length()).map { plans.getJSONObject(it) }.firstOrNull { it.getInt("id").toString() == match.groupValues[1] }
        }
        return when {
            method == "GET" && path == "me" -> 200 to JSONObject().put("user", userJson(user))
            method == "POST" && path == "auth/logout" -> {
                tokens.remove(token)
                200 to JSONObject()
            }
            method == "GET" && path == "referrals" -> 200 to JSONObject()
                .put("invited", users.values.count { it.referredBy == user.referralCode })
                .put("rewarded", 0)
                .put("reward_days", 7)
            method == "POST" && path == "reports" -> {
                synchronized(reports) { reports.put(body.put("tel", user.tel).put("at", Instant.now().toString())) }
                200 to JSONObject()
            }
            // Unpaid: a trial is noted as used but gives no subscription, and checkout only links
            // to a payment page that this stand-in does not have. A plan it doesn't list is not found.
            method == "POST" && plan != null && path.endsWith("/trial") -> {
                if (!plan.optBoolean("trial")) return error(409, "no_trial")
                if (!user.trialAvailable) return error(409, "trial_used")
                user.trialAvailable = false
                200 to JSONObject().put("subscription", JSONObject.NULL)
            }
            method == "POST" && plan != null -> 200 to JSONObject()
                .put("pay_url", url + "pay/" + plan.getInt("id") + "?tel=" + user.tel)
            else -> error(404, "not_found")
        }
    }

    companion object {
        /** Runs the stand-in on the given port (default 8787) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AccountServer(args.firstOrNull()?.toInt() ?: 8787).start()
            println("account server: ${server.url} (push relay ${server.pushUrl})")
        }
    }
}

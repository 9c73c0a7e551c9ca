package app.zenvavan.android.engine

import android.content.Context
import kotlin.system.exitProcess

/**
 * The engine's user service: on [start] it runs an [EngineClient] with the
 * given token, and [destroy] shuts it down and ends the process.
 */
class EngineUserService : IEngineService.Stub {

    private var client: EngineClient? = null

    private val base: Context?

    constructor() : super() {
        // Without a Context the client gets null, just as EngineMain passes it.
        base = null
    }

    constructor(context: Context) : super() {
        base = context
    }

    override fun start(token: String) {
        synchronized(this) {
            // Repeated calls are ignored, so each service instance has at most one client and one
            // link thread.
            if (client != null) return
            // The link runs on its own thread, so start() returns at once.
            val c = EngineClient(base, token)
            client = c
            Thread({ c.runForever() }, "engine-link").start()
        }
    }

    override fun isStarted(): Boolean = client != null

    override fun destroy() {
        client?.shutdown()
        // End the hosting process once the client is shut down.
        exitProcess(0)
    }
}

/*
 * Reports whether Shizuku can host the engine and, if so, binds the engine's user service through
 * it. When the service connects, the engine token stored in the service's prefs is passed to the
 * engine. state() is meant to be checked before start(). All failures are logged rather than
 * thrown.
 */
package app.zenvavan.android

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import app.zenvavan.android.engine.IEngineService
import rikka.shizuku.Shizuku

/** Starts the engine as Shizuku's user service, where Shizuku runs and allows it. */
class ShizukuEngine(private val service: BridgeService) {
    enum class State { NOT_INSTALLED, NOT_RUNNING, NO_PERMISSION, READY }

    /**
     * The checks run in order, so the first failing one decides: Shizuku installed but not running
     * gives NOT_RUNNING even without permission.
     */
    fun state(): State = when {
        runCatching { service.packageManager.getPackageInfo(PACKAGE, 0) }.isFailure -> State.NOT_INSTALLED
        !Shizuku.pingBinder() -> State.NOT_RUNNING
        Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED -> State.NO_PERMISSION
        else -> State.READY
    }

    /** Asks Shizuku to run the engine's user service; it starts the engine with the token once bound. */
    fun start(): Boolean = runCatching {
        val args = Shizuku.UserServiceArgs(ComponentName(service.packageName, "app.zenvavan.android.engine.EngineUserService"))
            .processNameSuffix("engine")
            .daemon(false)
        // True only means the bind request did not throw; the engine starts later, in
        // onServiceConnected.
        Shizuku.bindUserService(args, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // With no stored token, the service stays bound but the engine is never started.
                val token = service.prefs.prefs.getString("engine_token", null) ?: return
                runCatching { IEngineService.Stub.asInterface(binder)?.start(token) }
                    .onFailure { BridgeService.log("Engine start through Shizuku failed: ${it.message}") }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                BridgeService.log("Shizuku's engine service went away")
            }
        })
    }.onFailure { BridgeService.log("Shizuku refused the engine: ${it.message}") }.isSuccess

    companion object {
        const val PACKAGE = "moe.shizuku.privileged.api"
    }
}

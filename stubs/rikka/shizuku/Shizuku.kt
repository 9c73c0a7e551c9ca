// Stands for the Shizuku app's client API: no Shizuku server runs here, so its binder is never there.
package rikka.shizuku

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager

object Shizuku {
    /** Whether the Shizuku server answers; there is none here. */
    @JvmStatic
    fun pingBinder(): Boolean = false

    @JvmStatic
    fun checkSelfPermission(): Int = PackageManager.PERMISSION_DENIED

    @JvmStatic
    fun requestPermission(requestCode: Int) {
        throw IllegalStateException("binder haven't been received")
    }

    @JvmStatic
    fun bindUserService(args: UserServiceArgs, connection: ServiceConnection) {
        throw IllegalStateException("binder haven't been received")
    }

    class UserServiceArgs(val component: ComponentName) {
        var suffix: String? = null
        var daemon = true

        fun processNameSuffix(suffix: String) = apply { this.suffix = suffix }

        fun daemon(daemon: Boolean) = apply { this.daemon = daemon }
    }
}

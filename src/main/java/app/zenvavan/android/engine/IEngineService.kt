package app.zenvavan.android.engine

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** The engine's Shizuku user service, as the app calls it across processes. */
interface IEngineService : IInterface {
    fun start(token: String)

    fun isStarted(): Boolean

    fun destroy()

    abstract class Stub : Binder(), IEngineService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            if (code !in listOf(START, IS_STARTED, DESTROY)) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                START -> start(data.readString().orEmpty())
                IS_STARTED -> {
                    val started = isStarted()
                    reply?.writeNoException()
                    reply?.writeInt(if (started) 1 else 0)
                    return true
                }
                DESTROY -> destroy()
            }
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : IEngineService {
            override fun asBinder() = remote

            private fun call(code: Int, write: (Parcel) -> Unit = {}): Parcel {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                } finally {
                    data.recycle()
                }
                return reply
            }

            override fun start(token: String) = call(START) { it.writeString(token) }.recycle()

            override fun isStarted(): Boolean = call(IS_STARTED).let { reply -> (reply.readInt() != 0).also { reply.recycle() } }

            override fun destroy() = call(DESTROY).recycle()
        }

        companion object {
            const val DESCRIPTOR = "app.zenvavan.android.engine.IEngineService"
            const val START = FIRST_CALL_TRANSACTION
            const val IS_STARTED = FIRST_CALL_TRANSACTION + 1

            /** The code Shizuku uses to end a user service. */
            const val DESTROY = 16777115

            @JvmStatic
            fun asInterface(binder: IBinder?): IEngineService? {
                if (binder == null) return null
                return binder.queryLocalInterface(DESCRIPTOR) as? IEngineService ?: Proxy(binder)
            }
        }
    }
}

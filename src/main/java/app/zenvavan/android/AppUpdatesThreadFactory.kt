/*
 * Names each thread by classId. Ids 0 to 2 make daemon threads, which do not keep the process
 * alive; 3 and any other id make ordinary threads.
 */
package app.zenvavan.android

import java.util.concurrent.ThreadFactory

class AppUpdatesThreadFactory(val classId: Int) : ThreadFactory {
    override fun newThread(r: Runnable) = when (classId) {
        0 -> Thread(r, "app-updates").apply { isDaemon = true }
        1 -> Thread(r, "auto-reports").apply { isDaemon = true }
        2 -> Thread(r, "frame-close").apply { isDaemon = true }
        3 -> Thread(r, "client-log")
        else -> Thread(r, "client-store")
    }
}

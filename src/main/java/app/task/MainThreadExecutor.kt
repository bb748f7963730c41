/*
 * handler() wraps the main looper afresh on each call, while createHandler starts a separate
 * HandlerThread per call; reading thread.looper waits until that thread's looper exists.
 */
package app.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object MainThreadExecutor {
    enum class HandlerType {
        DefaultReportHandler
    }

    /** Set once by its first user, under the class lock. */
    @Volatile
    @JvmStatic
    var reportHandler: Handler? = null

    /** A handler on the main thread. */
    @JvmStatic
    fun handler(): Handler = Handler(Looper.getMainLooper())

    /** A handler on a new background thread named after the type. */
    @JvmStatic
    fun createHandler(type: HandlerType): Handler {
        val thread = HandlerThread(type.name)
        thread.start()
        return Handler(thread.looper)
    }
}

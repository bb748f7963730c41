/*
 * One process-wide cached pool: threads start as tasks arrive and are reused when idle. As daemons
 * they do not hold up JVM exit, and tasks run in no fixed order.
 */
package app.task

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks off the main thread, on a shared pool of daemon threads.
 */
class TaskDispatcher private constructor() {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "asdk-task").apply { isDaemon = true }
    }

    fun post(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        private val shared = TaskDispatcher()

        @JvmStatic
        fun getInstance(): TaskDispatcher = shared
    }
}

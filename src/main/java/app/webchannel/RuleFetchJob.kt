/*
 * Downloads block the calling thread, so this has to run off the main thread. Only load moves to
 * the main looper, and only after every script was tried.
 */
package app.webchannel

import app.task.MainThreadExecutor
import com.renrinex.android.asdk.core.log.LoggerFactory
import java.net.URL

private val logger = LoggerFactory.getLogger("RuleFetchJob")

/**
 * Downloads the config's https scripts that have no cache file yet into the cache files that
 * WebChannelPlugin.openScript prefers, then runs load on the main thread. A script that fails to
 * download is skipped (handleState then answers "false" for it).
 */
fun RuleFetchJob(config: WebChannelPluginConfig, load: () -> Unit) {
    // distinct fetches a URL shared by several states only once.
    for (script in config.stateMap.values.filter { it.startsWith("https://") }.distinct()) {
        val cacheFile = WebChannelPlugin.getCacheFile(script)
        if (cacheFile.exists()) continue
        try {
            val connection = URL(script).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
            val bytes = connection.getInputStream().use { it.readBytes() }
            // The file is written only after the whole body arrived, so a read that fails leaves
            // no cache file.
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeBytes(bytes)
        } catch (t: Throwable) {
            logger.warn("fetch {} failed: {}", script, t.toString())
        }
    }
    MainThreadExecutor.handler().post { load() }
}

/*
 * Runs the whole request on a TaskDispatcher thread. request encodes the body once, fetch walks
 * the base URLs through DomainSelector, and post makes one blocking HTTP exchange per URL. Any
 * failure at a URL, whether network, non-200 status or unparsable text, moves DomainSelector on to
 * the next URL. The first parsed answer ends the walk whatever its retcode. The callback runs on
 * that background thread, not on the main thread.
 */
package app.net

import android.content.Context
import app.device.ConfigSerializer
import app.task.TaskDispatcher
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import com.renrinex.android.asdk.core.net.entity.GetConfigRsp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the remote config: POSTs GetConfigReq as JSON to `<base>/app/config` on a background
 * thread, trying each base URL of DomainSelector in turn, and decodes GetConfigRsp. The callback
 * gets hasPayload false (and an empty map) when the answer holds no config or no URL answered.
 */
class ConfigRequester(private val context: Context) {
    companion object {
        const val METHOD: String = "config"
        private val logger = LoggerFactory.getLogger("ConfigRequesterLog")
    }

    fun request(req: GetConfigReq, callback: (hasPayload: Boolean, config: Map<String, String>) -> Unit) {
        TaskDispatcher.getInstance().post {
            val rsp = fetch(ConfigSerializer.json.encodeToString(GetConfigReq.serializer(), req))
            val config = rsp?.config
            // An answer with retcode 0 but a null or empty config still counts as no payload.
            if (rsp != null && rsp.retcode == 0 && !config.isNullOrEmpty()) {
                callback(true, config)
            } else {
                callback(false, emptyMap())
            }
        }
    }

    private fun fetch(body: String): GetConfigRsp? {
        // retry numbers the attempts from 1 for finishTest and the log: the second URL is tried
        // after finishTest(firstUrl, "config", 1).
        var retry = 1
        // first = true resets the config position, so every request starts at the first base URL
        // even if an earlier one ended further on.
        var url = DomainSelector.getBaseUrl(METHOD, true)
        while (url != null) {
            try {
                val text = post("$url/app/config", body)
                return ConfigSerializer.json.decodeFromString(GetConfigRsp.serializer(), text)
            } catch (e: Exception) {
                logger.warn("config request failed, url: {}, retry: {}", url, retry, e)
                DomainSelector.finishTest(url, METHOD, retry++)
                url = DomainSelector.getBaseUrl(METHOD, false)
            }
        }
        return null
    }

    private fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10 * 1000
            connection.readTimeout = 10 * 1000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("config code: $code msg: ${connection.responseMessage}")
            }
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}

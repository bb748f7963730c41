package app.webchannel

import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import app.config.ConfigListener2
import app.config.RainbowConfigManager
import app.device.ConfigSerializer
import app.device.HexUtils
import app.task.MainThreadExecutor
import app.task.TaskDispatcher
import com.renrinex.android.asdk.core.ASDKManager
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

object WebChannelPlugin : ConfigListener2 {

    /**
     * config.json 的地址
     */
    private var configUrl: String = "file:///android_asset/scripts/config.json"
    /**
     * Seeded with two addresses; addCallbackUrls only appends, so entries from settings accumulate
     * and none are removed here.
     */
    val callbackUrls = mutableSetOf<String>(
        "https://open.payhost.example/asdk-pay-success-callback.html",
        "https://test-admin.payhost.example/asdk-pay-success-callback.html"
    )

    /**
     * Rebuilt by loadConfig; when a host appears in several configs, the last config in the list
     * wins.
     */
    val configsByHost = HashMap<String, WebChannelPluginConfig>()

    /**
     * config.json 脚本的内容模型
     */
    private var configs: List<WebChannelPluginConfig>? = null

    /**
     * Synchronized on the object, so a reload posted by onValue cannot interleave with another
     * call's clearing and refilling of configsByHost.
     */
    @Synchronized
    fun loadConfig() {
        registerSettings()
        try {
            openScript(configUrl)?.use { input ->
                val text = input.readBytes().toString(Charsets.UTF_8)
                // Asset and local-file streams are already on the device; anything else (an https
                // download) is written to the address's cache file. Once that file exists,
                // openScript reads it instead of the network for the same address.
                if (input !is AssetManager.AssetInputStream && input !is FileInputStream) {
                    // 不是本地文件，缓存
                    try {
                        getCacheFile(configUrl).apply {
                            parentFile?.mkdirs()
                            writeText(text)
                        }
                    } catch (_: Throwable) {
                    }
                }
                // If decoding throws, control jumps to the outer catch before configsByHost is
                // cleared, so the previous mapping stays; a null result empties the map.
                configs = ConfigSerializer.json.decodeFromString<List<WebChannelPluginConfig>?>(
                    text
                )
                configsByHost.clear()
                for (config in configs ?: emptyList()) {
                    for (host in config.hosts) {
                        configsByHost[host] = config
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun handleState(
        webView: WebView,
        state: String,
        data: String?,
        callback: (String) -> Unit
    ): Boolean {
        // Each early exit reports "false" synchronously and returns false, so the boolean tells
        // the caller whether a script task was started.
        val url = webView.url
        if (url == null) {
            callback.invoke("false")
            return false
        }
        val uri = try { Uri.parse(url) } catch (_: Exception) { null }
        if (uri == null) {
            callback.invoke("false")
            return false
        }
        val host = getNormalizedHost(uri)
        if (host == null) {
            callback.invoke("false")
            return false
        }
        val config = findConfig(host)
        if (config == null) {
            callback.invoke("false")
            return false
        }
        val script = config.stateMap[state]
        if (script == null) {
            callback.invoke("false")
            return false
        }
        // The stream is opened on the IO dispatcher too, since an https script without a cache file
        // downloads; a script that cannot be opened answers "false" on the main thread. Returning
        // true means the task was started.
        CoroutineScope(Dispatchers.IO).launch {
            val inputStream = openScript(script)
            if (inputStream == null) {
                MainThreadExecutor.handler().post { callback.invoke("false") }
                return@launch
            }
            runStateTask(inputStream, script, callback, webView, data)
        }
        return true
    }

    /**
     * 远程脚本的缓存文件，文件名为地址的 MD5
     */
    fun getCacheFile(url: String): File {
        var md5Bytes: ByteArray? = null
        var error: String? = null
        val digest = try {
            MessageDigest.getInstance("MD5")
        } catch (e: Exception) {
            e.printStackTrace()
            error = "toMD5Byte, MessageDigest.getInstance crash!"
            null
        }
        if (digest != null) {
            val bytes = try {
                url.toByteArray(Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                error = "toMD5Byte, source.getBytes crash!"
                null
            }
            if (bytes != null) {
                md5Bytes = digest.digest(bytes)
            }
        }
        if (error != null) {
            Log.e("apkpatch-MD5", error)
        }
        // Each of the 16 digest bytes becomes two characters, high nibble first; byte 0x3A yields
        // hexDigits[3] then hexDigits[10].
        val name = if (md5Bytes != null && md5Bytes.size == 16) {
            val chars = CharArray(32)
            var index = 0
            for (b in md5Bytes) {
                chars[index++] = HexUtils.hexDigits[(b.toInt() ushr 4) and 0xf]
                chars[index++] = HexUtils.hexDigits[b.toInt() and 0xf]
            }
            String(chars)
        } else {
            ""
        }
        return File(ASDKManager.getApp().cacheDir, "webChannelPlugin/$name")
    }

    fun registerSettings() {
        val value = RainbowConfigManager.getConfig("webChannelPluginConfig")
        if (!value.isNullOrEmpty()) {
            // A non-empty remote setting replaces the bundled asset address for this load; one
            // that arrives later reaches onValue.
            configUrl = value
        }
        // onValue ignores a value equal to the current configUrl, so delivering the address
        // already loaded posts no further reload.
        RainbowConfigManager.subscribeConfig("webChannelPluginConfig", this)

        val callbackUrls = RainbowConfigManager.getConfig("webChannelCallbackUrls")
        if (!callbackUrls.isNullOrEmpty()) {
            addCallbackUrls(callbackUrls)
        }

        RainbowConfigManager.subscribeConfig("webChannelCallbackUrls") {
            addCallbackUrls(it)
        }
    }

    fun addCallbackUrls(urls: String) {
        if (urls.isNotEmpty()) {
            // The setting is a comma-separated list whose pieces are added untrimmed: "a,b" adds
            // "a" and "b", while "a, b" adds " b". Duplicates collapse in the set.
            callbackUrls.addAll(urls.split(","))
        }
    }


    fun findConfig(host: String) : WebChannelPluginConfig? {
        return configsByHost.get(host)
    }

    fun openScript(script: String): InputStream? {
        val app = ASDKManager.getApp()
        return try {
            // Only asset and https addresses open. Any other form, and any failure such as a
            // missing asset or a network error, gives null, which callers treat as a failure.
            if (script.startsWith("file:///android_asset/")) {
                app.assets.open(script.removePrefix("file:///android_asset/"))
            } else if (script.startsWith("https://")) {
                val cacheFile = getCacheFile(script)
                if (cacheFile.exists()) {
                    FileInputStream(cacheFile)
                } else {
                    URL(script).openStream()
                }
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun onValue(keyValue: String) {
        // A new address, fetched or restored after loadConfig subscribed, loads again off the
        // main thread.
        if (keyValue.isNotEmpty() && keyValue != configUrl) {
            configUrl = keyValue
            TaskDispatcher.getInstance().post { loadConfig() }
        }
    }

    fun handleBeforeBack(webView: WebView, canGoback: Boolean, callback: (String) -> Unit): Boolean {
        // Runs the page's "beforeBack" script with the string "true" or "false" as its data.
        return handleState(webView, "beforeBack", canGoback.toString(), callback)
    }

    fun getNormalizedHost(uri: Uri): String? {
        val originalHost: String? = uri.host;
        if (originalHost?.startsWith("www.") == true) {
            return originalHost.removePrefix("www.")
        } else {
            return uri.host;
        }
    }

    /**
     * Reads the script text and evaluates it in the WebView on the main thread as the body of a
     * function whose argument `data` is the given string (or null). The JS result, JSON-encoded
     * (e.g. "\"succeed\"", "true"), goes to callback; a script that cannot be read answers "false".
     */
    fun runStateTask(
        stream: InputStream,
        script: String,
        callback: (String) -> Unit,
        webView: WebView,
        data: String?
    ) {
        val main = MainThreadExecutor.handler()
        val text = try {
            stream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (t: Throwable) {
            Log.w("WebChannelPlugin", "read $script failed", t)
            main.post { callback.invoke("false") }
            return
        }
        // JSONObject.quote turns data into a JS string literal with escapes, so abc"d becomes
        // "abc\"d"; a null data passes the JS literal null.
        val arg = if (data == null) "null" else JSONObject.quote(data)
        // The script text becomes a function body, so it can return a value and refer to data.
        val js = "(function(data) {\n$text\n})($arg);"
        main.post {
            // evaluateJavascript is called inside the posted block on the main thread. A null
            // result is reported as the string "null".
            webView.evaluateJavascript(js) { callback.invoke(it ?: "null") }
        }
    }
}

/**
 * Decoded from config.json entries, where a missing field takes its default; an entry without
 * hosts never gets into configsByHost.
 */
@Serializable
@SerialName("com.renrinex.android.asdk.channel.web.WebChannelPluginManager.WebChannelPluginConfig")
class WebChannelPluginConfig(
    val hosts: List<String> = emptyList(),
    val stateMap: Map<String, String> = emptyMap(),
    val hideCloseButton: Boolean = false
) {}

/*
 * Holds key-value configuration in two in-memory maps, one filled by a network fetch and one
 * restored from SharedPreferences. Values are handed out directly or through callbacks. Every
 * network request fetches the whole config. Requests that arrive while a fetch runs only queue
 * their listener, and each queued listener is called once with the live cache and then dropped. A
 * fetch with no payload falls back to the saved copy. Otherwise a report handler updates the
 * cache, notifies listeners and saves the map as serialized text.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.text.TextUtils
import app.device.ConfigSerializer
import app.net.ConfigRequester
import app.task.MainThreadExecutor
import app.task.TaskDispatcher
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

@Suppress("ConstPropertyName")
object RainbowConfigManager {
    private const val SharePreferenceName: String = "rainbow_config"

    private const val ConfigKey: String = "config_key"

    /**
     * Holds the values from the latest fetch; getConfig and requestConfig look here first.
     */
    private val cache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    // 从 sp 恢复的缓存
    private val spCache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Set while a full fetch is in flight and cleared by handleFetchAllResult or persistConfig.
     * While it is set, new requests only add their listener.
     */
    private var fetchingAll: Boolean = false

    /**
     * One-shot listeners waiting for the current fetch; notifyListeners removes each one after
     * calling it.
     */
    private val listeners: CopyOnWriteArraySet<ConfigListener> = CopyOnWriteArraySet()

    private val logger = LoggerFactory.getLogger("RainbowConfigUtilsLog")

    /**
     * Restoring the saved copy is posted to the dispatcher instead of running inline, while the
     * first fetch starts right away. When that fetch completes it only logs sizes.
     */
    fun initialize() {
        // 读取缓存到sp的数据
        TaskDispatcher.getInstance().post(RainbowConfigManager::restoreOnStart)
        // 更新最新数据
        fetchDefaultConfig()
    }

    /**
     * 从 Sharedpreference 中恢复配置
     */
    private fun restoreOnStart() {

        restoreFromSp()
    }


    private fun fetchDefaultConfig() {

        fetchAllConfig(::logFetchSummary, "init")
    }

    @JvmStatic
    fun getConfig(key: String): String? {
        // Lookup order is fetched cache, then restored spCache, then an empty string for unknown
        // keys. spCache is cleared after each completed fetch, so from then on only cache answers.
        val map = if (cache.containsKey(key)) {
            cache
        } else if (spCache.containsKey(key)) {
            spCache
        } else {
            return ""
        }

        return map[key]
    }

    @JvmStatic
    fun subscribeConfig(key: String, listener: ConfigListener2) {
        requestKey(key, listener)
    }

    @Synchronized
    private fun fetchAllConfig(listener: ConfigListener, source: String) {
        // The listener is queued before the flag check, so a caller arriving during a running
        // fetch is still notified when that fetch ends.
        listeners.add(listener)
        if (fetchingAll) {
            return
        }
        logger.debug("fetchAllConfig full fetch, source: $source")
        fetchingAll = true

        val getConfigReq = GetConfigReq()
        val configRequester = ConfigRequester(ASDKManager.app)
        // GetConfigReq carries no keys here, so every caller, including fetchConfig, triggers a
        // full fetch. The reply goes to handleFetchAllResult.
        configRequester.request(getConfigReq, ::handleFetchAllResult)
    }

    @Synchronized
    private fun fetchConfig(keys: Array<String>, listener: ConfigListener) {
        // The key list only filters what the listener receives; the request itself is the shared
        // full fetch.
        fetchAllConfig({ result -> deliverKeysResult(keys, listener, result) }, "biz")
    }

    @Synchronized
    private fun requestConfig(keys: Array<String>, listener: ConfigListener?) {
        if (keys.isEmpty() || listener == null) {
            logger.info("keys is empty or  listener is null when request config")
            return
        }

        // Only cache is consulted here, not spCache. Example: keys [a, b] with only a cached gives
        // resultMap {a} and missingKeys [b]. After the fetch, b is added from the result if
        // present, so the listener gets {a, b}, or just {a} when b is absent.
        logger.debug("request config: ${describeKeys(keys)}, useCache: true")
        val resultMap = HashMap<String, String>()
        val missingKeys = ArrayList<String>()
        for (key in keys) {
            val value = cache[key]
            if (value == null) {
                missingKeys.add(key)
            } else {
                resultMap[key] = value
            }
        }
        if (missingKeys.isEmpty()) {
            logger.debug("使用缓存-缓存完整: ${describeKeys(keys)} 时, 直接回调.")
            listener.onResult(resultMap)
            return
        } else {
            logger.debug(
                "使用缓存-缓存缺失- ${describeKeys(keys)} 时, 缓存缺失:${missingKeys.joinToString()}, 再次请求"
            )
            fetchConfig(missingKeys.toTypedArray()) { result ->
                mergeCachedAndNotify(
                    resultMap,
                    listener,
                    result
                )
            }
        }
    }

    private fun requestKey(key: String, listener: ConfigListener2) {
        val keys = arrayOf(key)
        // Wraps the single-key request so a ConfigListener2 receives just the value, or an empty
        // string when the key was not returned.
        requestConfig(keys) { result -> notifySubscriber(key, listener, result) }
    }

    private fun notifySubscriber(
        key: String,
        listener: ConfigListener2,
        result: Map<String, String>
    ) {
        listener.onValue(result[key] ?: "")
    }

    private fun handleFetchAllResult(hasPayload: Boolean, result: Map<String, String>) {
        // With no payload, the saved copy is loaded if it is not already in memory and then merged
        // into cache, so listeners still receive the last persisted values.
        if (!hasPayload) {
            logger.info("request all config succeed, but payload is empty")
            synchronized(this) {
                if (spCache.isEmpty()) {
                    restoreFromSp()
                }
                if (spCache.isNotEmpty()) {
                    cache.putAll(spCache)
                }
                fetchingAll = false
                notifyListeners()
                // Cleared after merging, so getConfig no longer falls back to spCache after this
                // point.
                spCache.clear()
            }
            return
        }
        val handler: Handler
        // The report handler is created lazily under the MainThreadExecutor class lock, so two
        // threads cannot both create it. The cache update and the save then run on that handler.
        synchronized(MainThreadExecutor::class.java) {
            if (MainThreadExecutor.reportHandler == null) {
                MainThreadExecutor.reportHandler =
                    MainThreadExecutor.createHandler(MainThreadExecutor.HandlerType.DefaultReportHandler)
            }
            handler = MainThreadExecutor.reportHandler!!
        }
        handler.post { persistConfig(result) }
    }

    private fun deliverKeysResult(
        keys: Array<String>,
        listener: ConfigListener,
        result: Map<String, String>
    ) {
        val keysResult = HashMap<String, String>()
        for (key in keys) {
            if (result.containsKey(key)) {
                // Keys missing from the result are left out instead of being mapped to empty
                // strings.
                keysResult[key] = result[key]!!
            }
        }
        logger.debug("结果回调: ${describeKeys(keys)} 进行回调.")

        listener.onResult(keysResult)
    }

    private fun mergeCachedAndNotify(
        cachedValues: HashMap<String, String>,
        listener: ConfigListener,
        result: Map<String, String>,
    ) {
        // Fetched values overwrite cached ones that have the same key.
        cachedValues.putAll(result)
        listener.onResult(cachedValues)
    }

    private fun logFetchSummary(result: Map<String, String>) {
        logger.info(
            "init fetch done,size:${result.size}, " +
                    "cache:${cache.size}, sp cache:${spCache.size}"
        )
        logger.info("record config: ${cache.size}, ${spCache.size}")
    }

    private fun persistConfig(result: Map<String, String>) {
        // cache is updated and listeners are notified before the SharedPreferences write, so
        // callbacks do not wait for serialization. apply() then saves asynchronously.
        synchronized(this) {
            cache.putAll(result)
            fetchingAll = false
            notifyListeners()
            logger.debug("the size written to sp: " + result.size)
            val format = ConfigSerializer.format
            val value = format.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                result
            )
            logger.debug("向 sp 中写入的内容: $value")
            val sp = ASDKManager.app
                .getSharedPreferences(
                    SharePreferenceName,
                    Context.MODE_PRIVATE
                )
            val editor: SharedPreferences.Editor = sp.edit()
            editor.putString(ConfigKey, value)
            editor.apply()
            logger.info("fetch full config succeed,refresh cache, value count: " + result.size)
            spCache.clear()
        }
    }


    @Synchronized
    private fun notifyListeners() {
        logger.debug("拉到数据进行回调. 待通知监听器个数:${listeners.size}")
        // listeners is a CopyOnWriteArraySet, so the loop walks a snapshot and removing the
        // current listener inside it is allowed. Each listener gets the live cache map, not a
        // copy.
        for (listener in listeners) {
            listener.onResult(cache)
            listeners.remove(listener)
        }

        logger.info("listeners size: ${listeners.size}")
    }

    @Synchronized
    private fun describeKeys(keys: Array<String>): String {
        if (keys.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        builder.append("key:(index|key)")
        builder.append(" ")
        for (index in keys.indices) {
            builder.append(index).append(":").append(keys[index]).append(" ")
        }
        return builder.toString()
    }

    /**
     * A missing or empty stored string leaves spCache unchanged. Otherwise the decoded map is
     * added on top of any existing spCache entries.
     */
    private fun restoreFromSp() {
        val start = System.currentTimeMillis()
        val sp: SharedPreferences = ASDKManager.app
            .getSharedPreferences(SharePreferenceName, Context.MODE_PRIVATE)
        val value: String? = sp.getString(ConfigKey, "")
        if (TextUtils.isEmpty(value)) {
            logger.debug("sp from config is empty")
            return
        } else {

            val result = ConfigSerializer.deserialize(value!!)
            logger.debug("${Thread.currentThread().name} reStoreConfig cost: ${System.currentTimeMillis() - start}, map: ${result}")
            if (result.isNotEmpty()) {
                spCache.putAll(result)
            }
            logger.debug("recovered config size from sp: " + spCache.size)
        }
    }
}

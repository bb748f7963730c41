/*
 * Sends SDK analytics through VideoReportInner. postCustomEvent hands each report to the
 * main-thread handler, where reportCustomEvent2 wraps a copy of the params in a CustomEvent and
 * reports it. reportUrlError logs every network failure and posts a net_error_result event only
 * for error messages not seen before. Public parameters are set on the reporter and mirrored as
 * strings in publicParams. init posts reportGaid to TaskDispatcher rather than running it inline,
 * and the advertising id lookup then ends as the public param gaid.
 */
package app.report

import app.event.CustomEvent
import app.task.MainThreadExecutor
import app.task.TaskDispatcher
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tencent.qqlive.module.videoreport.inner.VideoReportInner
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.HashSet

object DataReportApi {

    @JvmField
    val logger = LoggerFactory.getLogger("DTReportApi")

    @JvmField
    val urlErrorMessages: MutableSet<String?> = Collections.synchronizedSet(HashSet<String?>())

    @JvmField
    val publicParams = HashMap<String, String>()

    /**
     * 网络请求错误
     * @param url 原始地址
     * @param method 请求方法
     * @param e 错误信息
     */
    @JvmStatic
    fun reportUrlError(url: String, method: String, e: Throwable) {
        logger.debug("urlError url: {}, method: {}, msg: {}", url, method, e.message)
        val msg = e.message
        // Each distinct message is reported only once per process; a null message is one key too,
        // since the set holds nulls. add checks and adds in one step, so two threads cannot both win.
        if (urlErrorMessages.add(msg)) {
            val params = HashMap<String, Any?>()
            params["return_code"] = msg
            params["url"] = url
            params["method"] = method
            postCustomEvent("net_error_result", params)
        }
    }


    /**
     * 提前获取
     */
    @JvmStatic
    fun reportGaid() {
        // A null info or null id becomes "ads_null" and any exception "gaid_exception", so gaid is
        // still set when the lookup gives no id.
        val gaid = try {
            AdvertisingIdClient.getAdvertisingIdInfo(
                ASDKManager.app
            )?.id ?: "ads_null"
        } catch (e: Exception) {
            e.printStackTrace()
            "gaid_exception"
        }
        setPublicParam2("gaid", gaid)
    }

    /**
     * 设置公共参数
     */
    fun setPublicParam2(key: String, value: Any) {
        VideoReportInner.getInstance().setPublicParam(key, value)
        // The mirror keeps the string form, so a value of 5 is stored as "5".
        publicParams[key] = value.toString()
    }

    /**
     * 上报自定义事件
     */
    @JvmStatic
    fun reportCustomEvent2(eventCode: String, params: Map<String, Any?>?) {
        try {
            val realParams = HashMap<String, Any?>()

            // Null params give an empty event. Copying can throw ConcurrentModificationException
            // if another thread changes the caller's map meanwhile; the catch below only logs it
            // and the event is dropped.
            val paramsCopy = params?.let { HashMap(it) }
            paramsCopy?.let { realParams.putAll(it) }

            val customEvent = CustomEvent(null, eventCode, realParams)
            VideoReportInner.getInstance().reportCustomEvent(customEvent)
        } catch (e: ConcurrentModificationException) {
            logger.warn("custom event report error: {}", e.message, e)
        }
    }

    fun init() {
        TaskDispatcher.getInstance().post { reportGaid() }
    }

    /**
     * 上报自定义事件
     *
     * @param eventCode 事件代码
     * @param params 参数
     */
    fun postCustomEvent(eventCode: String, params: Map<String, Any?>) {
        // params is captured by reference, so changes the caller makes before the handler runs
        // still reach the report; the copy happens only inside reportCustomEvent2.
        MainThreadExecutor.handler().post { reportCustomEvent2(eventCode, params) }
    }
}

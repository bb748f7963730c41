/*
 * Decides which Beacon events to send, using settings read through SettingsReader, then posts the
 * kept batch over HttpURLConnection and tries each report domain that DomainSelector offers in
 * turn. The companion holds the configuration that every instance shares; init loads it on first
 * use and refreshConfig reloads it. A call runs from request to requestInner to processRequest,
 * then through postReport and retryReport. The server's JSON reply supplies only serverTime, which
 * is written into a response rebuilt from BeaconCodec.RESPONSE_TEMPLATE. When nothing is sent, the
 * callback still gets a template response that carries local time; thrown errors go to onFailure.
 */
package app.beacon

import android.text.TextUtils

import com.tencent.beacon.base.net.BResponse
import com.tencent.beacon.base.net.d_2
import com.tencent.beacon.base.net.adapter.AbstractNetAdapter
import com.tencent.beacon.base.net.call.Callback
import com.tencent.beacon.base.net.call.JceRequestEntity
import com.tencent.beacon.base.net.call.e_2
import com.tencent.beacon.pack.EventRecordV2
import com.tencent.beacon.pack.RequestPackageV2
import com.tencent.beacon.pack.ResponsePackageV2
import com.tencent.beacon.pack.a_2
import com.tencent.beacon.pack.b_2
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

import app.device.SettingsReader
import app.log.RemoteLog
import app.net.DomainSelector
import app.report.DataReportApi
import app.report.SampledReportHandler

import org.json.JSONObject

class BeaconHttpAdapter : AbstractNetAdapter() {
    companion object {
        private val logger = LoggerFactory.getLogger("BeaconHttpAdapterLog")
        /**
         * With no logReportSampleBeacon setting, refreshConfig passes this value as both the
         * sample value and the base to SampledReportHandler.shouldSample.
         */
        private const val defaultLogSampleValue = 100L
        /**
         * When false, processRequest keeps only events listed in needReportKeys or whose code
         * starts with first_open.
         */
        private var needReportBeacon = false
        /**
         * Only the value "0" stops posting in requestInner; any other value, including an unknown
         * one, goes through processRequest.
         */
        private var reportType = REPORT_BEACON_TYPE_LOG_2
        /**
         * This is the raw semicolon-separated setting behind needReportKeys, and it keeps its last
         * non-empty value across refreshes.
         */
        private var needReportKey = "first_open"
        private var reportSampleEvents = "AppAdRequest"
        private var needReportKeys = ArrayList<String>()
        private var needSampleKeys = ArrayList<String>()
        /**
         * This rate is scaled by 1e4 against a base of 10000, so 0.25 becomes shouldSample(2500,
         * 10000).
         */
        private var reportSampleRate = 1.0 // 上报采样率
        /**
         * When false, events whose code is in needSampleKeys are removed from the batch.
         */
        private var needReportSampleEvent = false // 上报采样事件开关
        private const val defaultSampleBase = defaultLogSampleValue
        private const val REPORT_BEACON_TYPE_NONE = "0"
        const val REPORT_BEACON_TYPE_LOG_2 = "2"

        /**
         * Runs on first access to the companion; refreshConfig reads report_beacon_type again, so
         * the assignment here is repeated.
         */
        init {
            val type = SettingsReader.getSetting(ASDKManager.app, "report_beacon_type")
            reportType = if (TextUtils.isEmpty(type)) REPORT_BEACON_TYPE_LOG_2 else type
            refreshConfig()
        }

        /**
         * Clears and refills the shared key lists, so an empty setting falls back to the previous
         * string value rather than an empty list.
         */
        @Synchronized
        fun refreshConfig() {
            var logReportSampleBeacon = defaultLogSampleValue
            val logSampleBase = defaultSampleBase
            val config = SettingsReader.getSetting(ASDKManager.app, "logReportSampleBeacon")
            RemoteLog.log("DTReportLog", "needReport key logReportSampleBeacon, config:$config")
            try {
                // A non-numeric value leaves the default of 100 and only logs a warning.
                if (!TextUtils.isEmpty(config)) logReportSampleBeacon = config.toLong()
            } catch (e: Exception) {
                RemoteLog.logger.warn(e.message, e)
            }
            needReportBeacon = SampledReportHandler.shouldSample(logReportSampleBeacon, logSampleBase)

            val type = SettingsReader.getSetting(ASDKManager.app, "report_beacon_type")
            reportType = if (TextUtils.isEmpty(type)) REPORT_BEACON_TYPE_LOG_2 else type
            val need = SettingsReader.getSetting(ASDKManager.app, "needReportKey")
            if (!TextUtils.isEmpty(need)) needReportKey = need
            needReportKeys.clear()
            // Only trailing empty entries are dropped: "a;b;" gives [a, b], but "a;;b" keeps an
            // empty string in the middle.
            needReportKeys.addAll(needReportKey.split(";").dropLastWhile { it.isEmpty() })

            val needSampleEvent = SettingsReader.getSetting(ASDKManager.app, "reportSampleEvents")
            if (!TextUtils.isEmpty(needSampleEvent)) reportSampleEvents = needSampleEvent
            needSampleKeys.clear()
            needSampleKeys.addAll(reportSampleEvents.split(";").dropLastWhile { it.isEmpty() })

            val needReportSampleRate = SettingsReader.getSetting(ASDKManager.app, "reportSampleRate")
            if (!TextUtils.isEmpty(needReportSampleRate)) {
                try {
                    // An unparsable value keeps the previous rate, which starts at 1.0.
                    reportSampleRate = needReportSampleRate.toDouble()
                } catch (e: NumberFormatException) {
                    // no-op
                }
            }
            // Rate 1.0 gives 10000 of 10000; rates below 0.0001 truncate to 0.
            needReportSampleEvent = SampledReportHandler.shouldSample((reportSampleRate * 1e4).toLong(), 10000)
            logger.debug(
                "reportType:" + reportType
                        + ", needReportBeacon:" + needReportBeacon
                        + ", needReportKey:" + needReportKeys.toString()
                        + ", needSampleKeys:" + needSampleKeys.toString()
                        + ", needReportSampleEvent:" + needReportSampleEvent
            )
        }

        /**
         * Each failure recurses through retryReport with retry + 1, once per URL; the chain ends
         * only when DomainSelector returns no URL, and the last failure is then rethrown. Only the
         * first attempt passes true to getBaseUrl.
         */
        private fun postReport(header: Map<String, String>, body: ByteArray?, e: Throwable?, retry: Int): BResponse {
            val url = DomainSelector.getBaseUrl("report", retry == 1)
            logger.debug("doRequest url: {}, retry: {}", url, retry)
            // On the first attempt e is null, so a missing URL raises a fresh IOException instead.
            if (TextUtils.isEmpty(url)) throw e ?: IOException("BeaconHttpAdapter no report url")
            var connection: HttpURLConnection? = null
            return try {
                connection = openConnection("$url/app/report", header)
                // ---- 自定义设置http参数 ---------------------------------------

                connection.apply {
                    // A 3xx reply is not followed; it counts as a non-200 code and moves on to the
                    // next URL.
                    instanceFollowRedirects = false
                    connect()
                }
                val outputStream = connection.outputStream
                // A null body still sends a POST with no payload.
                if (outputStream != null && body != null) {
                    outputStream.write(body)
                    outputStream.close()
                }
                val statusCode = connection.responseCode
                val responseMessage = connection.responseMessage

                // Only 200 is accepted, so 204 or other 2xx codes also trigger a retry.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    val rsp = readStream(connection.inputStream)
                    val responseHeader = connection.headerFields

                    BResponse(responseHeader, statusCode, responseMessage, rsp)
                } else {
                    logger.debug("net error. code: $statusCode message: $responseMessage")
                    throw IOException("BeaconHttpAdapter code: $statusCode msg: $responseMessage")
                }
            } catch (ex: Throwable) {
                // Any throwable here, a non-200 code or a failure while reading the body, retries
                // on the next URL; a failure of that retry goes straight up, not through this catch.
                retryReport(url ?: "", header, body, ex, retry)
            } finally {
                // The retry chain runs inside the catch, so this connection stays open until every
                // later attempt has returned or thrown.
                connection?.disconnect()
            }
        }

        /**
         * Reports the failed URL and closes its domain test before retrying; nextUrl is only logged,
         * since postReport picks its own URL with the flag false.
         */
        private fun retryReport(url: String, header: Map<String, String>, body: ByteArray?, ex: Throwable, retry: Int): BResponse {
            logger.debug("--------------------")
            // A null URL is passed here as an empty string.
            DataReportApi.reportUrlError(url, "report", ex)
            DomainSelector.finishTest(url, "report", retry)
            val nextRetry = retry + 1
            val nextUrl = DomainSelector.getBaseUrl("report", false)
            logger.debug("上报开始重试: {}, {}", nextUrl, nextRetry)
            return postReport(header, body, ex, nextRetry)
        }

        /**
         * The caller's headers are applied after the method is set, including the Content-Type
         * that processRequest places on entity.header.
         */
        private fun openConnection(url: String, headers: Map<String, String>): HttpURLConnection {
            val realUrl = URL(url)
            val urlConnection = realUrl.openConnection() as HttpURLConnection
            // 连接超时为30秒
            urlConnection.connectTimeout = 30 * 1000
            // 读取数据超时为10秒
            urlConnection.readTimeout = 10 * 1000
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            urlConnection.doInput = true
            for ((k, v) in headers) urlConnection.setRequestProperty(k, v)
            return urlConnection
        }

        // 过滤采样事件
        private fun filterSampleEvents(requestPackage: RequestPackageV2) {
            // 是否需要采样
            if (needReportSampleEvent) return

            // 过滤出不需要采样的事件
            val filterList = ArrayList<EventRecordV2>()
            for (event in requestPackage.events) {
                if (!needSampleKeys.contains(event.eventCode)) {
                    filterList.add(event)
                }
            }
            // The list is refilled rather than replaced so that requestPackage.events keeps the
            // same list object.
            requestPackage.events.clear()
            requestPackage.events.addAll(filterList)
        }

        /**
         * use closes the response stream; the stream is read in 2048-byte chunks until read
         * returns -1.
         */
        private fun readStream(inputStream: InputStream) = inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(2048)

            var length = input.read(buffer)

            while (length != -1) {
                output.write(buffer, 0, length)
                length = input.read(buffer)
            }

            output.flush()

            output.toByteArray()
        }
    }

    /**
     * Changes entity.header and works on its own decoded copy of entity.content; it returns null
     * if there is no content or if filtering leaves no events.
     */
    fun processRequest(entity: JceRequestEntity): BResponse? {
        entity.header["Content-Type"] = "application/octet-stream; charset=UTF-8"
        var requestPackage = entity.content?.let { body ->
            val dataDecrypted = BeaconCodec.decode(body)
            RequestPackageV2().also { it.readFrom(a_2(dataDecrypted)) }
        } ?: return null

        // 是否需要上报beacon
        if (!needReportBeacon) {
            val filterEvents = ArrayList<EventRecordV2>()
            for (event in requestPackage.events) {
                // 过滤出需要上报的事件
                if (needReportKeys.contains(event.eventCode) || (!TextUtils.isEmpty(event.eventCode) && event.eventCode.startsWith("first_open"))) {
                    filterEvents.add(event)
                }
            }
            requestPackage.events.clear()
            requestPackage.events.addAll(filterEvents)

            // 采样事件过滤
            filterSampleEvents(requestPackage)
        } else {
            // 采样事件过滤
            if (!needReportSampleEvent) filterSampleEvents(requestPackage)
        }

        // isNullOrEmpty also covers a null events list.
        if (requestPackage.events.isNullOrEmpty()) {
            return null
        } else {

            val headers = entity.header
            val dataWrite = b_2()
            requestPackage.writeTo(dataWrite)
            // Starting at retry 1 makes the first postReport call pass true to getBaseUrl.
            val response = postReport(headers, BeaconCodec.encode(dataWrite.b()), null, 1)

            // 解析响应数据
            val responseStr = String(response.body, Charset.defaultCharset())
            // A reply that is not JSON throws JSONException, which request turns into onFailure.
            val responseObj = JSONObject(responseStr)

            val data = BeaconCodec.decode(BeaconCodec.RESPONSE_TEMPLATE)
            val responsePackage = ResponsePackageV2()
            responsePackage.readFrom(a_2(data))
            // serverTime falls back to local time when the JSON has no serverTime field.
            responsePackage.serverTime = responseObj.optLong("serverTime", System.currentTimeMillis())
            val dataWrite2 = b_2()

            responsePackage.writeTo(dataWrite2)
            response.body = BeaconCodec.encode(dataWrite2.b())
            return response
        }
    }

    /**
     * Rethrows every error; if processing throws, logRequestEvents is skipped.
     */
    @Throws(Throwable::class)
    private fun requestInner(entity: JceRequestEntity): BResponse? {
        try {
            val response: BResponse?
            if (REPORT_BEACON_TYPE_NONE == reportType) {
                response = null
                logger.debug("requestInner return, type = REPORT_BEACON_TYPE_NONE")
            } else {
                response = processRequest(entity)
            }

            logger.debug("requestInner response = " + response + ", type = " + reportType)
            // Decodes entity.content again, so the logged size is the full batch before any
            // filtering.
            logRequestEvents(entity.content)
            return response
        } catch (e: Throwable) {
            throw e
        }
    }

    private fun logRequestEvents(content: ByteArray?) {
        val data = content?.let { byteArray ->
            val dataDecrypted = BeaconCodec.decode(byteArray)
            RequestPackageV2().also { it.readFrom(a_2(dataDecrypted)) }
        }
        val requestPackage = data ?: return
        logger.debug("report batch size: ${requestPackage.events.size}")
        for (event in requestPackage.events) {
            logger.debug("event code: ${event.eventCode}, ip: ${event.srcIp}")
        }
    }

    /**
     * A null entity returns without calling the callback at all.
     */
    override fun request(entity: JceRequestEntity?, callback: Callback<ByteArray>) {
        if (entity == null) {
            logger.debug("requestInner return, entity == null")
            return
        }
        try {
            val response = requestInner(entity)
            if (response != null) {
                callback.onResponse(response.body)
            } else {
                // A null response, whether from type "0", missing content or an emptied batch, is
                // answered as a success built from the template.
                val data = BeaconCodec.decode(BeaconCodec.RESPONSE_TEMPLATE)
                val responsePackage = ResponsePackageV2()
                responsePackage.readFrom(a_2(data))
                responsePackage.serverTime = System.currentTimeMillis()
                val dataWrite = b_2()
                responsePackage.writeTo(dataWrite)
                callback.onResponse(BeaconCodec.encode(dataWrite.b()))
            }
        } catch (e: Throwable) {
            logger.debug("report error: {}, msg: {}", e.javaClass, e.message)
            callback.onFailure(d_2("BeaconHttpAdapterLog", "499", -1, "https other error: ${e.message}", e))
        }
    }

    /**
     * This overload does nothing and never calls its callback.
     */
    override fun request(entity: e_2, callback: Callback<BResponse>) {}
}

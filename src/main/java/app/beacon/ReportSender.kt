/*
 * Packs the event on the calling thread, then posts only the network call to TaskDispatcher, so
 * send returns before the upload ends. The answer is gunzipped and unpacked just to log its server
 * time, and a failure is only logged. Neither reaches the caller, and nothing is retried.
 */
package app.beacon

import app.task.TaskDispatcher
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.tencent.beacon.base.net.call.Callback
import com.tencent.beacon.base.net.call.JceRequestEntity
import com.tencent.beacon.base.net.d_2
import com.tencent.beacon.pack.EventRecordV2
import com.tencent.beacon.pack.RequestPackageV2
import com.tencent.beacon.pack.ResponsePackageV2
import com.tencent.beacon.pack.a_2
import com.tencent.beacon.pack.b_2

/**
 * Packs a record as one event (params as strings, null as "") into an upload package and hands it
 * to BeaconHttpAdapter on a background thread, since the adapter does network I/O.
 */
object ReportSender {
    private val logger = LoggerFactory.getLogger("ReportSender")

    @JvmStatic
    fun send(record: ReportRecord) {
        val event = EventRecordV2()
        event.eventCode = record.key
        for ((key, value) in record.params) {
            // For example, params {count=3, tag=null} become count "3" and tag "".
            event.params[key] = value?.toString() ?: ""
        }
        val requestPackage = RequestPackageV2()
        requestPackage.events.add(event)
        val writer = b_2()
        requestPackage.writeTo(writer)
        // Params are copied into the encoded body here, so changing the record after send returns
        // does not alter the upload; the request starts with an empty header map.
        val entity = JceRequestEntity(HashMap(), BeaconCodec.encode(writer.b()))
        TaskDispatcher.getInstance().post {
            BeaconHttpAdapter().request(entity, object : Callback<ByteArray> {
                override fun onResponse(response: ByteArray) {
                    val responsePackage = ResponsePackageV2()
                    responsePackage.readFrom(a_2(BeaconCodec.decode(response)))
                    logger.debug("report {} done, serverTime: {}", record.key, responsePackage.serverTime)
                }

                override fun onFailure(failure: d_2) {
                    logger.warn("report {} failed: {}", record.key, failure)
                }
            })
        }
    }
}

/*
 * Turns each report event into an immediate ReportRecord tagged with a sequence value and passes
 * it to ReportSender. Separately, shouldSample decides log sampling by hashing a device key with
 * CRC32 and comparing the remainder against a threshold. The same stored key and arguments always
 * give the same answer.
 */
package app.report

import android.text.TextUtils
import app.beacon.QimeiCache
import app.beacon.ReportRecord
import app.beacon.ReportSender
import app.device.SettingsReader
import app.event.ReportEventListener
import app.log.RemoteLog
import com.tencent.qqlive.module.videoreport.common.ReportEvent
import com.renrinex.android.asdk.core.ASDKManager
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.zip.CRC32

class SampledReportHandler : ReportEventListener {

    @JvmField
    var random = Random()

    override fun handleEvent(event: ReportEvent) {
        val reportRecord = ReportRecord(event.key)
        val params = event.params
        // nextInt(10000) gives 0 to 9999, padded to five digits, so millis 1234 and a draw of 42
        // give "123400042".
        params["sequence"] =
            System.currentTimeMillis().toString() + String.format(
                Locale.US,
                "%05d",
                random.nextInt(10000)
            )
        reportRecord.isImmediate = true
        event.params?.let { reportRecord.params.putAll(it) }
        ReportSender.send(reportRecord)
    }

    companion object {
        /**
         * 是否采样
         *
         * @param logPercentage 采样阈值
         * @param percentage 采样范围
         * @return 是否采样
         */
        @JvmStatic
        fun shouldSample(logPercentage: Long, percentage: Long): Boolean {
            // Key fallback order: the qimei, then the in-memory cachedValue, then the
            // "key_qimei_cache" setting. The setting's result is stored in cachedValue, so later
            // calls skip the settings read unless it returned null.
            var targetKey = QimeiCache.getInstance().qimei()
            if (TextUtils.isEmpty(targetKey)) {
                targetKey = QimeiCache.getInstance().cachedValue
                if (targetKey == null) {
                    targetKey = SettingsReader.read(ASDKManager.app, "key_qimei_cache")
                    QimeiCache.getInstance().cachedValue = targetKey
                }
            }
            // With no stored key a fresh random UUID is hashed, so the decision then changes from
            // call to call.
            if (TextUtils.isEmpty(targetKey)) {
                targetKey = UUID.randomUUID().toString()
            }
            if (TextUtils.isEmpty(targetKey)) {
                RemoteLog.logger
                    .warn("tag:{DTReportLog}, msg:{real targetKey is empty }")
                return false
            }

            val checkSum = CRC32()
            checkSum.update(targetKey!!.toByteArray())
            RemoteLog.log(
                "DTReportLog",
                "real reportPercentage: ${checkSum.value % percentage}, logPercentage:${logPercentage}"
            )
            // With percentage 100 and logPercentage 10, a checksum of 123456789 leaves 89, which
            // is not below 10, so the result is false. A percentage of 0 throws
            // ArithmeticException.
            return checkSum.value % percentage < logPercentage
        }
    }
}

/*
 * Tests BeaconHttpAdapter under Robolectric against local report, backup and config servers, all
 * stopped after each test. Each case restarts the SDK with settings served from the config server,
 * uploads an encoded batch of event codes through the adapter, and checks which codes the report
 * server received and what answer the callback got.
 */
package app.beacon

import app.testkit.waitFor
import android.os.Looper
import app.report.DataReportApi
import backend.ConfigServer
import backend.ReportServer
import com.tencent.beacon.base.net.call.Callback
import com.tencent.beacon.base.net.call.JceRequestEntity
import com.tencent.beacon.base.net.d_2
import com.tencent.beacon.pack.EventRecordV2
import com.tencent.beacon.pack.RequestPackageV2
import com.tencent.beacon.pack.ResponsePackageV2
import com.tencent.beacon.pack.a_2
import com.tencent.beacon.pack.b_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconHttpAdapterTest {
    private val report = ReportServer().start()
    private val backup = ReportServer().start()
    private val config = ConfigServer(emptyMap()).start()

    @After
    fun stop() {
        report.stop()
        backup.stop()
        config.stop()
    }

    /**
     * Serves the sampling settings: pay_ok is the one key event, first_open_ad and other_ad are
     * sampled, and type defaults to "2", which the cases below expect to send.
     */
    private fun settings(beacon: String, rate: String, type: String = "2") = mapOf(
        "report_beacon_type" to type, "logReportSampleBeacon" to beacon, "needReportKey" to "pay_ok;",
        "reportSampleEvents" to "first_open_ad;other_ad", "reportSampleRate" to rate
    )

    /** Uploads the events as the upload SDK does; gives the decoded answer or the failure. */
    private fun request(vararg codes: String): Any {
        val pack = RequestPackageV2()
        for (code in codes) pack.events.add(EventRecordV2().also { it.eventCode = code })
        val writer = b_2()
        pack.writeTo(writer)
        var result: Any? = null
        BeaconHttpAdapter().request(JceRequestEntity(HashMap(), BeaconCodec.encode(writer.b())), object : Callback<ByteArray> {
            override fun onResponse(response: ByteArray) {
                result = ResponsePackageV2().also { it.readFrom(a_2(BeaconCodec.decode(response))) }
            }

            override fun onFailure(failure: d_2) {
                result = failure
            }
        })
        // result is read right after request returns, so the adapter must call back on the calling
        // thread; otherwise !! fails the test.
        return result!!
    }

    @Test
    fun sampledOutBeaconKeepsKeyEventsAndSampledEventsNeedSamplingIn() {
        val all = arrayOf("pay_ok", "first_open_x", "first_open_ad", "other")
        // Each row is beacon, rate and the codes expected in order. Beacon 0 with rate 0 sends
        // pay_ok and first_open_x, rate 1 adds the sampled first_open_ad, and beacon 100 adds
        // other instead.
        for ((beacon, rate, sent) in listOf(
            Triple("0", "0", listOf("pay_ok", "first_open_x")),
            Triple("0", "1", listOf("pay_ok", "first_open_x", "first_open_ad")),
            Triple("100", "0", listOf("pay_ok", "first_open_x", "other")),
        )) {
            ReportTestKit.startSdk(config, settings(beacon, rate), report.baseUrl)
            report.events.clear()
            val answer = request(*all) as ResponsePackageV2
            assertEquals(sent, report.events.map { it.eventCode })
            assertEquals(report.serverTimes.last(), answer.serverTime)
        }
    }

    @Test
    fun emptyBatchOrTypeNoneSendsNothingButAnswers() {
        // A batch of one plain event with nothing sampled in, and type "0" with a key event, both
        // send nothing; the answer's serverTime then comes from the device clock read around the
        // call.
        for ((type, codes) in listOf("2" to arrayOf("other"), "0" to arrayOf("pay_ok", "first_open_x"))) {
            ReportTestKit.startSdk(config, settings("0", "0", type), report.baseUrl)
            val before = System.currentTimeMillis()
            val answer = request(*codes) as ResponsePackageV2
            assertTrue(answer.serverTime in before..System.currentTimeMillis())
        }
        // Counted over both rounds: no request reached the report server.
        assertEquals(0, report.requests.get())
    }

    @Test
    fun failingUrlIsReportedAndRetriedThenAllFailingGives499() {
        report.failing = true
        // Backup comes after report in the base URLs, so it receives the upload that report
        // refuses.
        ReportTestKit.startSdk(config, settings("100", "1"), report.baseUrl, backup.baseUrl)
        request("pay_ok")
        assertEquals(listOf("pay_ok"), backup.events.map { it.eventCode })
        assertTrue(DataReportApi.urlErrorMessages.contains("BeaconHttpAdapter code: 500 msg: Internal Server Error"))
        // The url error goes up as an event itself, past the failing server.
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper lets the error event be queued; waitFor then polls until backup
        // has it.
        waitFor("net_error_result") { backup.events.any { it.eventCode == "net_error_result" } }
        val error = backup.events.first { it.eventCode == "net_error_result" }
        assertEquals(report.baseUrl to "report", error.params["url"] to error.params["method"])

        // With both URLs failing, the failure handed to onFailure carries code "499".
        backup.failing = true
        assertEquals("499", (request("pay_ok") as d_2).code)
    }
}

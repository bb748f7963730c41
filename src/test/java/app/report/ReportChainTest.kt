/*
 * Runs the report chain end to end against local report and config servers, with
 * report_beacon_type 2. Custom events go out through reportCustomEvent2 and postCustomEvent. Each
 * must arrive with its own parameter, the gaid public parameter and a sequence value.
 */
package app.report

import app.testkit.waitFor
import android.os.Looper
import app.beacon.ReportTestKit
import backend.ConfigServer
import backend.ReportServer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportChainTest {
    /**
     * A new instance is built for each test, so both servers start per test and are stopped in
     * stop.
     */
    private val report = ReportServer().start()
    private val config = ConfigServer(emptyMap()).start()

    @After
    fun stop() {
        report.stop()
        config.stop()
    }

    @Test
    fun customEventsReachReportServerWithPublicParams() {
        val app = ReportTestKit.startSdk(config, mapOf("report_beacon_type" to "2"), report.baseUrl)
        // Events are sent only after gaid is in publicParams, so both can carry it.
        waitFor("gaid") { DataReportApi.publicParams.containsKey("gaid") }

        DataReportApi.reportCustomEvent2("first_open_x", mapOf("level" to 3))
        DataReportApi.postCustomEvent("first_open_y", mapOf("from" to "menu"))
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("events") { report.events.size >= 2 }

        val gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        for ((code, key, value) in listOf(Triple("first_open_x", "level", "3"), Triple("first_open_y", "from", "menu"))) {
            val event = report.events.single { it.eventCode == code }
            assertEquals(value, event.params[key])
            assertEquals(gaid, event.params["gaid"])
            // The sequence is at least eighteen digits: thirteen or more, then five more.
            assertTrue(event.params["sequence"]!!.matches(Regex("\\d{13,}\\d{5}")))
        }
    }
}

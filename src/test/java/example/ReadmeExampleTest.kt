/*
 * Runs the README example end to end as a host app would. It starts the SDK against local report
 * and config servers, reads remote config, reports an event, makes two pay-channel picks in one
 * process, then runs MLSDK init and login against a GameServer. Server calls finish off the test
 * thread, so each step uses waitFor on its effect instead of asserting at once.
 */
package example

import app.testkit.waitFor
import android.app.Activity
import android.content.Intent
import app.channel.ChannelUtils
import app.config.RainbowConfigManager
import app.report.DataReportApi
import backend.ConfigServer
import backend.GameServer
import backend.ReportServer
import com.melredor.sdk.MLSDK
import com.melredor.sdk.MLSDKListener
import com.melredor.sdk.MLSDKParams
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.ChannelSelectActivity
import com.renrinex.android.asdk.core.ChannelSelectCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example: a host app uses each part of the SDK against the servers in stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {
    @Test
    fun hostAppUsesEachPart() {
        val app = RuntimeEnvironment.getApplication()
        // 1. Start the SDK, its backend on this machine (a local setting points it there).
        val report = ReportServer().start()
        val config = ConfigServer(mapOf("greeting" to "hello")).start()
        // The comma-separated base URLs must be stored before ASDKManager.init, so that report and
        // config requests go to the local servers. commit writes them synchronously.
        app.getSharedPreferences("asdk_settings", 0).edit()
            .putString("asdk_base_urls", "${report.baseUrl},${config.baseUrl}").commit()
        ASDKManager.init(app)

        // 2. Remote config and event reporting.
        waitFor { RainbowConfigManager.getConfig("greeting") == "hello" }
        DataReportApi.reportCustomEvent2("first_open_example", mapOf("level" to "1"))
        // The event is looked for by its code among the events the report server decoded.
        waitFor { report.events.any { it.eventCode == "first_open_example" } }
        println("apk channel: '${ChannelUtils.getChannel()}', version ${ChannelUtils.getVersion()}")

        // 3. The pay-channel picker, for two pays in one process: each new pick clears `finished` first.
        val intent = Intent(app, ChannelSelectActivity::class.java)
            .putExtra("key_product", """{"id":"gems","name":"Gems","symbol":"$","price":"0.99","logo":""}""")
            .putExtra("key_channels", """[{"id":1,"name":"Card"},{"id":2,"name":"Wallet"}]""")
        // Without clearing finished, the second picker would finish at once and never call back.
        repeat(2) {
            // -2 lies outside what the picker hands, which is -1 on close and 0 and up otherwise,
            // so the wait below ends only on a real callback.
            var picked = -2
            ChannelSelectActivity.finished = false
            ChannelSelectActivity.resultCallback = ChannelSelectCallback { picked = it }
            val picker = Robolectric.buildActivity(ChannelSelectActivity::class.java, intent).setup().get()
            picker.findViewById<android.view.View>(com.renrinex.android.asdk.core.R.id.channel_select_play).performClick()
            waitFor { picked >= 0 }
            // Paying without touching the list hands 0, the position of the first row.
            assertEquals(0, picked)
        }

        // 4. The game SDK: init against the game server, then log in.
        val game = GameServer("example-key").start()
        val results = ArrayList<Int>()
        val listener = object : MLSDKListener {
            override fun onResult(code: Int, msg: String?) { results.add(code) }
            override fun onLoginResult(map: HashMap<*, *>) = println("logged in: $map")
            override fun onLogout() {}
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // App_Key must equal the key the GameServer was built with, or every signed request is
        // answered with code -2.
        MLSDK.getInstance().init(activity, MLSDKParams(mapOf(
            "Main_URL" to game.baseUrl, "App_ID" to "example", "App_Key" to "example-key")), listener)
        // Init has finished once the client holds the RSA public key the server handed out.
        waitFor { MLSDK.getInstance().publicKey == game.publicKey }
        com.melredor.sdk.ManLingSDK.getInstance().login()
        waitFor { 4 in results }
        report.stop(); config.stop(); game.stop()
    }
}

/*
 * Checks that ASDKManager.init on the test application starts every part of the SDK. It keeps the
 * application, initialises the channel APK, and in the background fetches remote config from a
 * local ConfigServer, fills the report parameters and loads web channel plugin config.
 */
package com.renrinex.android.asdk.core

import app.config.RainbowConfigManager
import app.pack.PackChannelApk
import app.report.DataReportApi
import app.testkit.localSetting
import app.testkit.testApp
import app.testkit.waitFor
import app.webchannel.WebChannelPlugin
import backend.ConfigServer
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ASDKManagerTest {
    @Test
    fun initStartsTheSdk() {
        val server = ConfigServer(mapOf("k" to "v")).start()
        try {
            // The base URL setting must be stored before init, so that config requests reach the
            // local server.
            localSetting("asdk_base_urls", server.baseUrl)
            ASDKManager.init(testApp())
            assertSame(testApp(), ASDKManager.app)
            assertSame(testApp(), ASDKManager.getApp())
            assertTrue(PackChannelApk.initialized)
            // These results arrive asynchronously, so the test polls until all three hold.
            waitFor {
                RainbowConfigManager.getConfig("k") == "v" && DataReportApi.publicParams.containsKey("gaid") &&
                    WebChannelPlugin.findConfig("pay.example") != null
            }
        } finally {
            server.stop()
        }
    }
}

package app.webchannel

import android.webkit.WebView
import app.testkit.waitFor
import com.renrinex.android.asdk.core.ASDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebChannelPluginTest {
    @Test
    fun loadsBundledThenRemoteConfigOnceItArrives() {
        val server = TestSdk.start(emptyMap())
        try {
            assertNotNull(WebChannelPlugin.findConfig("pay.example"))

            // A later start: the backend now serves the address, and the plugin loads it by itself.
            val url = "https://cfg.example/plugin.json"
            TestSdk.cache(url, """[{"hosts":["shop.example"],"hideCloseButton":true}]""")
            server.config["webChannelPluginConfig"] = url
            server.config["webChannelCallbackUrls"] = "https://cb.example/done"
            ASDKManager.init(TestSdk.app)
            waitFor("remote plugin config") { WebChannelPlugin.findConfig("shop.example") != null }
            assertTrue(WebChannelPlugin.findConfig("shop.example")!!.hideCloseButton)
            assertNull(WebChannelPlugin.findConfig("pay.example"))
            assertTrue("https://cb.example/done" in WebChannelPlugin.callbackUrls)

            TestSdk.cache(url, "[{not json")
            WebChannelPlugin.loadConfig()
            assertNotNull(WebChannelPlugin.findConfig("shop.example"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun unknownHostAnswersFalse() {
        val webView = WebView(TestSdk.app)
        webView.loadUrl("https://unknown.example/pay")
        var answer: String? = null
        assertFalse(WebChannelPlugin.handleState(webView, "onPageLoaded", null) { answer = it })
        assertEquals("false", answer)
    }
}

/*
 * Tests WebChannelPlugin. It first serves its bundled host configs, then switches to a remote list
 * once the config server names its URL and a cached copy exists. On bad cached JSON it keeps the
 * configs it has. It answers false for unknown hosts and fetches uncached scripts off the calling
 * thread.
 */
package app.webchannel

import android.webkit.WebView
import app.testkit.waitFor
import com.renrinex.android.asdk.core.ASDKManager
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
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
            // No remote address is served yet, so this host comes from the bundled config.
            assertNotNull(WebChannelPlugin.findConfig("pay.example"))

            // A later start: the backend now serves the address, and the plugin loads it by itself.
            val url = "https://cfg.example/plugin.json"
            // The cached copy is written before the address is served, so the plugin finds this
            // URL's config on the next init.
            TestSdk.cache(url, """[{"hosts":["shop.example"],"hideCloseButton":true}]""")
            server.config["webChannelPluginConfig"] = url
            server.config["webChannelCallbackUrls"] = "https://cb.example/done"
            ASDKManager.init(TestSdk.app)
            waitFor("remote plugin config") { WebChannelPlugin.findConfig("shop.example") != null }
            assertTrue(WebChannelPlugin.findConfig("shop.example")!!.hideCloseButton)
            // The remote list replaces the bundled one instead of merging with it, so pay.example
            // is gone.
            assertNull(WebChannelPlugin.findConfig("pay.example"))
            assertTrue("https://cb.example/done" in WebChannelPlugin.callbackUrls)

            TestSdk.cache(url, "[{not json")
            WebChannelPlugin.loadConfig()
            // Unparsable cached text leaves the configs already loaded in place.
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
        // With no config for the page's host, handleState returns false and also passes "false" to
        // the callback.
        assertFalse(WebChannelPlugin.handleState(webView, "onPageLoaded", null) { answer = it })
        assertEquals("false", answer)
    }

    @Test
    fun uncachedRemoteScriptOpensOffTheCallingThread() {
        // A script host that takes the connection, says nothing for 3 s, then hangs up.
        val host = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The accepting thread holds the socket for 3 s without answering, so reading the script
        // stalls that long.
        thread { host.accept().use { Thread.sleep(3000) } }
        ASDKManager.app = TestSdk.app
        WebChannelPlugin.configsByHost["slow.example"] =
            WebChannelPluginConfig(stateMap = mapOf("onPageLoaded" to "https://127.0.0.1:${host.localPort}/s.js"))
        try {
            val webView = WebView(TestSdk.app)
            webView.loadUrl("https://slow.example/pay")
            var answer: String? = null
            val start = System.currentTimeMillis()
            assertTrue(WebChannelPlugin.handleState(webView, "onPageLoaded", null) { answer = it })
            // Returning well within the 3 s stall shows the fetch runs elsewhere. The callback
            // gets "false" only after the fetch fails.
            assertTrue(System.currentTimeMillis() - start < 1500)
            waitFor("answer") { answer != null }
            assertEquals("false", answer)
        } finally {
            // configsByHost is shared process state, so the entry added here is taken out again.
            WebChannelPlugin.configsByHost.remove("slow.example")
            host.close()
        }
    }
}

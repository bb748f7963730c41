/*
 * Drives the full-screen and half-screen pay web pages under Robolectric and checks how each page
 * ends. Each test opens an activity with a URL as its intent data, reaches the WebView and its
 * ShadowWebView through web, and fakes taps with link, which passes a synthetic request to the
 * page's WebViewClient. A page that ends passes its result on by starting DialogActivity with a
 * status query parameter, which startedStatus reads back. The half-screen tests call startSdk
 * first so that the remote plugin config and its scripts are in place. The server started there is
 * kept in server and stopped after every test.
 */
package com.renrinex.android.asdk.channel.web

import app.testkit.waitFor
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import app.webchannel.TestSdk
import app.webchannel.WebChannelPlugin
import backend.ConfigServer
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PayWebPagesTest {
    /**
     * Deep link that ends a payment on either page: a link to it carries the result in its status
     * query parameter.
     */
    private val callback = "com.renrinex.android.asdk.sample.asdkcallback://common"
    /**
     * Only startSdk sets this, so in tests that never call it the value stays null and stop does
     * nothing.
     */
    private var server: ConfigServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * setup runs the activity through create, start and resume. A null url gives an intent with no
     * data, and the full-screen page must finish at once on it.
     */
    private fun <T : Activity> open(type: Class<T>, url: String?): T =
        Robolectric.buildActivity(type, Intent(TestSdk.app, type).setData(url?.let(Uri::parse))).setup().get()

    /**
     * Both page classes must use R.id.web_view. The shadow exposes the clients the page installed,
     * along with the last URL it loaded and the last script it evaluated.
     */
    private fun web(a: Activity): Pair<WebView, ShadowWebView> =
        a.findViewById<WebView>(R.id.web_view).let { it to shadowOf(it) }

    /**
     * Only the URL varies. The other fields are fixed at a user-initiated, non-redirect GET in the
     * main frame.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the WebViewClient's answer: true means the page handled the URL itself, and false
     * lets the WebView load it.
     */
    private fun link(a: Activity, url: String) = web(a).let { (w, s) -> s.webViewClient.shouldOverrideUrlLoading(w, req(url)) }

    /**
     * Fails unless the next started intent targets DialogActivity. Returns its status parameter,
     * which is null when the intent has none, as after the close button.
     */
    private fun startedStatus(a: Activity) = shadowOf(a).nextStartedActivity.let {
        assertEquals(DialogActivity::class.java.name, it.component!!.className)
        it.data!!.getQueryParameter("status")
    }

    /** Remote plugin config: shop.example runs two scripts, bare.example hides its close button. */
    private fun startSdk() {
        val cfg = "https://cfg.example/plugin.json"
        TestSdk.cache(cfg, """[{"hosts":["shop.example"],"stateMap":{"onPageLoaded":"https://s.example/loaded.js",
            "beforeBack":"https://s.example/back.js"}},{"hosts":["bare.example"],"hideCloseButton":true}]""")
        TestSdk.cache("https://s.example/loaded.js", "return 'succeed';")
        // The script receives data as a string. For "true" it returns 'canceled', which ends the
        // page with that status. For anything else it returns true, which keeps the page.
        TestSdk.cache("https://s.example/back.js", "return data === 'true' ? 'canceled' : true;")
        // Passes the plugin config URL and the list of callback URLs whose links
        // halfScreenCallbackUrlHandsNextUriOn follows.
        server = TestSdk.start(mapOf("webChannelPluginConfig" to cfg, "webChannelCallbackUrls" to "https://cb.example/done"))
        // The config arrives asynchronously, so the test polls until the shop.example entry can be
        // found.
        waitFor("remote plugin config") { WebChannelPlugin.findConfig("shop.example") != null }
        // pay.example is in neither entry, so the lookup must find nothing for it.
        assertNull(WebChannelPlugin.findConfig("pay.example"))
    }

    @Test
    fun fullScreenPageLoadsAndHandsCallbackOn() {
        val a = open(PayWebViewActivity::class.java, "https://pay.example/order")
        val (w, s) = web(a)
        assertEquals("https://pay.example/order", s.lastLoadedUrl)
        s.webChromeClient.onReceivedTitle(w, "Checkout")
        assertEquals("Checkout", a.findViewById<Toolbar>(R.id.tool_bar).title)
        // An ordinary link is left to the WebView and does not finish the page.
        assertFalse(link(a, "https://pay.example/next"))
        assertFalse(a.isFinishing)

        // The callback link is handled by the page, finishes it and starts DialogActivity.
        assertTrue(link(a, "$callback?status=succeed"))
        assertTrue(a.isFinishing)
        val intent = shadowOf(a).nextStartedActivity
        var status: String? = null
        // The callback is set before DialogActivity is created, because create alone both reports
        // "succeed" and finishes the activity.
        DialogActivity.resultCallback = { status = it }
        assertTrue(Robolectric.buildActivity(DialogActivity::class.java, intent).create().get().isFinishing)
        assertEquals("succeed", status)
    }

    @Test
    fun fullScreenPageClosesByIconBackOrMissingUrl() {
        val a = open(PayWebViewActivity::class.java, "https://pay.example/order")
        val toolbar = a.findViewById<Toolbar>(R.id.tool_bar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)

        val b = open(PayWebViewActivity::class.java, "https://pay.example/order")
        // A new activity is needed here because a is already finishing.
        web(b).second.setCanGoBack(true)
        b.onBackPressed()
        // With history, back steps back once in the WebView instead of closing the page.
        assertEquals(1, web(b).second.goBackInvocations)
        web(b).second.setCanGoBack(false)
        b.onBackPressed()
        // Without history, back finishes the page.
        assertTrue(b.isFinishing)

        // With no URL at all, the page finishes right after setup.
        assertTrue(open(PayWebViewActivity::class.java, null).isFinishing)
    }

    @Test
    fun halfScreenPageRunsHostScriptsAndClosesOnStatus() {
        startSdk()
        val url = "https://www.shop.example/pay?o=1"
        val a = open(PayWebViewHalfScreenActivity::class.java, url)
        val (w, s) = web(a)
        // The test waits for the load instead of checking at once, as the full-screen test does.
        waitFor { s.lastLoadedUrl == url }

        // A finished load runs the onPageLoaded script. Its body is wrapped and called with null
        // as data.
        s.webViewClient.onPageFinished(w, url)
        waitFor { s.lastEvaluatedJavascript != null }
        assertTrue(s.lastEvaluatedJavascript.contains("return 'succeed';") && s.lastEvaluatedJavascript.endsWith("(null);"))
        // evaluateJavascript gives its result as JSON, so the string succeed arrives quoted. The
        // page passes it on as the status and finishes.
        s.lastEvaluatedJavascriptCallback.onReceiveValue("\"succeed\"")
        assertEquals("succeed", startedStatus(a))
        assertTrue(a.isFinishing)

        // Back with history: a "true" result keeps the page, a status closes it.
        val b = open(PayWebViewHalfScreenActivity::class.java, url)
        val (w2, s2) = web(b)
        waitFor { s2.lastLoadedUrl == url }
        s2.webChromeClient.onReceivedTitle(w2, "Pay")
        s2.setCanGoBack(true)
        b.onBackPressed()
        // Back runs the beforeBack script with data "false" when the WebView can go back and
        // "true" when it cannot.
        waitFor { s2.lastEvaluatedJavascript?.endsWith("(\"false\");") == true }
        s2.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // A true result keeps the page and does not even call goBack.
        assertEquals(0, s2.goBackInvocations)
        assertFalse(b.isFinishing)
        s2.setCanGoBack(false)
        b.onBackPressed()
        waitFor { s2.lastEvaluatedJavascript.endsWith("(\"true\");") }
        // The quoted status "canceled" is passed on and closes the page.
        s2.lastEvaluatedJavascriptCallback.onReceiveValue("\"canceled\"")
        assertEquals("canceled", startedStatus(b))
        assertTrue(b.isFinishing)
    }

    @Test
    fun halfScreenCallbackUrlHandsNextUriOn() {
        startSdk()
        // plain.example is in no config entry, so the page has no scripts and the close button
        // stays shown.
        val a = open(PayWebViewHalfScreenActivity::class.java, "https://plain.example/pay")
        assertEquals("https://plain.example/pay", web(a).second.lastLoadedUrl)
        // A link under a configured callback URL is handled by the page. The status of the deep
        // link in its next parameter is what gets passed on.
        assertTrue(link(a, "https://cb.example/done?next=$callback&status=succeed"))
        assertEquals("succeed", startedStatus(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun halfScreenHidesCloseButtonForConfiguredHostAndClosesOnClose() {
        startSdk()
        val a = open(PayWebViewHalfScreenActivity::class.java, "https://plain.example/pay")
        val close = a.findViewById<View>(R.id.close_button)
        assertFalse(link(a, "https://bare.example/step"))
        // Visibility follows each URL the page moves to: bare.example hides the button, and a host
        // without hideCloseButton shows it again.
        assertEquals(View.GONE, close.visibility)
        assertFalse(link(a, "https://plain.example/step"))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        // Closing starts DialogActivity with no status parameter at all.
        assertNull(startedStatus(a))
        assertTrue(a.isFinishing)
    }
}

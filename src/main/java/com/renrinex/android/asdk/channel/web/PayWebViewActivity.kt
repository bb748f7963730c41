/*
 * Shows a payment page full-screen in a WebView under a toolbar that displays the page title.
 * WebClient lets the WebView load http and https itself and takes every other scheme: the app's
 * own packageName + ".asdkcallback" scheme is passed to DialogActivity and closes this screen, and
 * any other scheme is opened in an external app if one resolves. The page URL comes from the
 * launching intent's data, and the activity finishes at once if there is none. Back walks the
 * WebView history before closing.
 */
package com.renrinex.android.asdk.channel.web

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R

class PayWebViewActivity : Activity() {

    companion object

    /**
     * Resolved on first access, so the first use must come after setContentView in onCreate, or
     * the lazy value would hold a missing view.
     */
    val toolbar by lazy { findViewById<Toolbar>(R.id.tool_bar) }

    val webView by lazy { findViewById<WebView>(R.id.web_view) }

    inner class WebClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself, and returning true means the
         * activity has dealt with it; a null request, URL or scheme falls back to default loading.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request ?: return false
            val url = request.url ?: return false
            val scheme = url.scheme ?: return false
            if (scheme == "https" || scheme == "http") {
                // let webview handle
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, url)
            try {
                // For a package com.example.app the matching scheme is
                // com.example.app.asdkcallback, and the whole URI, query included, goes to
                // DialogActivity.
                if (url.scheme == packageName + ".asdkcallback") {
                    DialogActivity.start(this@PayWebViewActivity, url)
                    finish()
                    return true;
                }
                // An external activity is started only if at least one resolves the intent;
                // otherwise the URL is dropped, because the method still returns true.
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resInfoList.isNotEmpty()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Failures from resolving or starting are printed and swallowed, and true is still
                // returned so the WebView never tries to load a non-web scheme.
                e.printStackTrace()
            }
            return true
        }
    }

    inner class ChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            toolbar.setTitle(title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.WHITE
        window?.decorView?.also { decorView ->
            decorView.systemUiVisibility =
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Must run before any access to webView or toolbar, since both are looked up lazily from
        // this layout.
        setContentView(R.layout.pay_webview_activity)
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowContentAccess = true

        webView.webViewClient = WebClient()
        webView.webChromeClient = ChromeClient()
        // The clients are already attached, but the return skips loading and the toolbar setup.
        val data = intent?.data ?: run {
            finish()
            return
        }

        webView.loadUrl(data.toString())

        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener {
            finish()
        }

    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}

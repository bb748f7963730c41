/*
 * Shows a payment page in a WebView that covers the lower two thirds of the screen in portrait and
 * two thirds of the width in landscape, working together with WebChannelPlugin. At creation, if
 * the URL's normalized host has a plugin config, RuleFetchJob is started on an IO coroutine and
 * given the load lambda; otherwise the page loads directly. Navigating to the app's asdkcallback
 * scheme, either directly or through a `next` parameter on a registered callback URL, forwards the
 * URI to DialogActivity, clears DialogActivity.pending and finishes. Back and close first ask the
 * plugin through handleBeforeBack, and its result string decides whether to go back, stay, or
 * report succeed, canceled or a plain callback.
 */
package com.renrinex.android.asdk.channel.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory
import app.webchannel.PageLoadedCallback
import app.webchannel.RuleFetchJob
import app.webchannel.WebChannelPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayWebViewHalfScreenActivity : Activity() {
    companion object {
        private val LOGGER = LoggerFactory.getLogger("PayWebViewHalfScreenActivity")
    }

    /**
     * These views are looked up lazily, so the first use must follow setContentView in onCreate.
     */
    val webView by lazy { findViewById<WebView>(R.id.web_view) }
    val closeButton by lazy { findViewById<View>(R.id.close_button) }
    val root by lazy { findViewById<ConstraintLayout>(R.id.root) }
    val progressBar by lazy { findViewById<View>(R.id.progressBar) }
    /**
     * Top padding in portrait, a third of the screen height; it stays 0 until updateLayoutSize
     * runs, and applyBottomPadding reduces it by the bottom inset.
     */
    var halfScreenHeight: Int = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebView.setWebContentsDebuggingEnabled(true)
        window.statusBarColor = Color.WHITE
        window?.decorView?.also { decorView ->
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.pay_webview_half_screen_activity)
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowContentAccess = true

        webView.webViewClient = WebClient()
        webView.webChromeClient = ChromeClient()
        val data = intent?.data ?: run {
            finish()
            return
        }

        closeButton.setOnClickListener { onCloseClicked(this, it) }

        // Recomputes the top padding whenever the window insets change, for example when the
        // keyboard opens.
        window.decorView.setOnApplyWindowInsetsListener { v, insets -> applyBottomPadding(this, v, insets) }

        // Clears the light-status-bar flag that was set just above, so the default icon appearance
        // returns.
        window?.decorView?.also { decorView ->
            decorView.systemUiVisibility =
                decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
        }

        // Needs root, so it must follow setContentView; it sizes the window before any page loads.
        updateLayoutSize()

        // Loading is kept as a lambda so it can run right away or be handed to RuleFetchJob.
        val load: () -> Unit = { webView.loadUrl(data.toString()) }
        WebChannelPlugin.also { plugin ->
            val uri = try {
                // If the URL cannot be parsed, the page loads anyway without a plugin config.
                Uri.parse(data.toString())
            } catch (e: Throwable) {
                load()
                return
            }
            uri
                .let { plugin.getNormalizedHost(it) }
                ?.let { plugin.findConfig(it) }
                ?.let {
                    // launch returns a non-null Job, so the elvis fallback does not run when a
                    // config was found and loading is left to RuleFetchJob; a null host or config
                    // falls through to load().
                    CoroutineScope(Dispatchers.IO).launch {
                        RuleFetchJob(it, load)
                    }
                } ?: load()
        }
    }

    fun sendCanceled() {
        val callbackUrl = "${WebChannel.DEBUG_PACKAGE_NAME_NAME ?: packageName}.asdkcallback://common?status=canceled"
        val callbackUri = Uri.parse(callbackUrl)
        val intent = Intent(this, DialogActivity::class.java)
        intent.data = callbackUri
        startActivity(intent)
        DialogActivity.pending = false
        finish()
    }

    /**
     * Matches only values that include the surrounding double quotes, such as "\"succeed\"". It
     * returns true after reporting and finishing, and false for anything else, including null or
     * an unquoted succeed.
     */
    fun handleStatus(result: String?): Boolean {
        when (result) {
            "\"succeed\"" -> {
                val callbackUrl = "${WebChannel.DEBUG_PACKAGE_NAME_NAME ?: packageName}.asdkcallback://common?status=succeed"
                val callbackUri = Uri.parse(callbackUrl)
                val intent = Intent(this, DialogActivity::class.java)
                intent.data = callbackUri
                startActivity(intent)
                DialogActivity.pending = false
                finish()
                return true
            }
            "\"canceled\"" -> {
                sendCanceled()
                return true
            }
            else -> return false
        }
    }

    /**
     * Only the callback scheme is forwarded, with the whole URI as intent data; anything else
     * returns false and leaves the activity open.
     */
    fun handleCallbackUri(uri: Uri): Boolean {
        if (uri.scheme == "${WebChannel.DEBUG_PACKAGE_NAME_NAME ?: packageName}.asdkcallback") {
            val intent = Intent(this, DialogActivity::class.java)
            intent.data = uri
            startActivity(intent)
            DialogActivity.pending = false
            finish()
            return true
        } else {
            return false
        }
    }

    inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // After every page finishes, the plugin gets the "onPageLoaded" state with a callback
            // bound to this activity.
            WebChannelPlugin.handleState(webView, "onPageLoaded", null, PageLoadedCallback(this@PayWebViewHalfScreenActivity))
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request ?: return false
            val url = request.url ?: return false
            val scheme = url.scheme ?: return false
            if (scheme == "https" || scheme == "http") {
                val str = url.toString()
                if (WebChannelPlugin.callbackUrls.any { str.startsWith(it) }) {
                    val nextUrl = url.getQueryParameter("next");
                    val nextUri = nextUrl?.let { nextUrl ->
                        "$nextUrl${
                            if (nextUrl.contains("?")) "&"
                            else "?"
                        }${
                            url.queryParameterNames
                                .filter { it != "next" }
                                .map { String.format("%s=%s", it, url.getQueryParameter(it)) }
                                .joinToString("&")
                        }"
                    }
                    // If the rebuilt target is not the callback scheme, or there is no `next`, the
                    // callback URL itself loads in the WebView.
                    if (tryHandleUri(nextUri)) {
                        return true
                    }
                }
                updateCloseVisibility(url.toString())
                // let webview handle
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, url)
            try {
                // The callback scheme is checked before any external app is looked up.
                if (handleCallbackUri(url)) {
                    return true;
                }
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resInfoList.isNotEmpty()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }

        /**
         * Returns false for any parse exception, a null parse result or a URI that is not the
         * callback scheme.
         */
        private fun tryHandleUri(uriStr: String?) = try {
            Uri.parse(uriStr)?.let {
                this@PayWebViewHalfScreenActivity.handleCallbackUri(it)
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    inner class ChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // A title arriving counts as the page having shown, which hides the progress bar that
            // onBackPressed checks.
            updateCloseVisibility(view?.url)
            progressBar.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // Back pressed before the first title arrives cancels straight away, without asking the
        // plugin.
        if (progressBar.visibility == View.VISIBLE) {
            sendCanceled()
            return
        }
        if (webView.canGoBack()) {
            // A handled status finishes the activity, "true" keeps the current page, and any other
            // result goes back in the history.
            WebChannelPlugin.handleBeforeBack(webView, false) {
                if (!handleStatus(it) && it != "true") {
                    webView.goBack()
                }
            }
        } else {
            // On the first page there is no history, so handleJsResult decides between a status,
            // staying put and the plain callback.
            WebChannelPlugin.handleBeforeBack(webView, true) {
                handleJsResult(this, it)
            }
        }
    }

    /**
     * The close button is hidden only when the URL parses, its host normalizes, a config exists
     * and hideCloseButton is true; a null, empty or unparsable URL leaves it visible.
     */
    private fun updateCloseVisibility(url: String?) {
        (if (url.isNullOrEmpty()) {
            false
        } else (try {
            Uri.parse(url)
        } catch (e: Throwable) {
            null
        })
            ?.let { WebChannelPlugin.getNormalizedHost(it) }
            ?.let { WebChannelPlugin.findConfig(it) }
            ?.hideCloseButton ?: false
        ).let {
            if (it) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }.also { closeButton.visibility = it }
    }

    /**
     * Landscape with a 2400 px width gives 2400/3*2 = 1600 px and no padding, and integer division
     * comes first, so 1000 px gives 666. Portrait with a 2400 px height gives a top padding of 800
     * and full width.
     */
    fun updateLayoutSize() {
        val newWidth: Int
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newWidth = getResources().displayMetrics.widthPixels / 3 * 2
            root.setPadding(0, 0, 0, 0)
        } else {
            // portrait
            halfScreenHeight = getResources().displayMetrics.heightPixels / 3
            root.setPadding(0, halfScreenHeight, 0, 0)
            newWidth = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
        // The window always fills the height, so the half-screen look comes only from the top
        // padding on root.
        val dialogWindow = getWindow()
        val lp = dialogWindow.getAttributes()
        lp.width = newWidth
        lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        dialogWindow.setAttributes(lp)
    }


    /**
     * Sizes are recomputed when a configuration change is delivered here instead of the activity
     * being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutSize()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}

/**
 * In portrait the bottom inset is taken from the top padding and clamped at 0: with
 * halfScreenHeight 800, an inset of 300 gives 500 and an inset of 900 gives 0. The insets are
 * returned unconsumed.
 */
@TargetApi(21)
private fun applyBottomPadding(
    activity: PayWebViewHalfScreenActivity,
    v: View,
    insets: WindowInsets
): WindowInsets {
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        activity.root.setPadding(0, Math.max(0, activity.halfScreenHeight - insets.systemWindowInsetBottom), 0, 0)
    }
    return insets
}

/**
 * The close button goes through the same plugin check as back on the first page.
 */
private fun onCloseClicked(activity: PayWebViewHalfScreenActivity, view: View) {
    WebChannelPlugin.handleBeforeBack(activity.webView, true) { handleJsResult(activity, it) }
}

fun handleJsResult(
    activity: PayWebViewHalfScreenActivity,
    result: String?
) {
    if (activity.handleStatus(result)) return
    when (result) {
        "true" -> {
            return
        }
        else -> {
            val uri = Uri.parse("${WebChannel.DEBUG_PACKAGE_NAME_NAME ?: activity.packageName}.asdkcallback://common")
            val intent = Intent(activity, DialogActivity::class.java)
            intent.data = uri
            activity.startActivity(intent)
            DialogActivity.pending = false
            activity.finish()
        }
    }
}

/*
 * Implements (String) -> Unit, so it can be passed as a plain callback; the result string reaches
 * handleStatus unchanged.
 */
package app.webchannel

import com.renrinex.android.asdk.channel.web.PayWebViewHalfScreenActivity

/**
 * Hands the onPageLoaded script's result to the half-screen page, which acts on a status result.
 */
class PageLoadedCallback(private val activity: PayWebViewHalfScreenActivity) : (String) -> Unit {
    override fun invoke(result: String) {
        activity.handleStatus(result)
    }
}

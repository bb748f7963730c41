/*
 * Wraps a position callback. On invoke it finishes the open picker, clears resultCallback, sets
 * finished so later launches close, then forwards the integer.
 */
package com.renrinex.android.asdk.core

class ChannelSelectCallback(private  val callBack: (Int) -> Unit): ((Any?) -> Unit) {
    override fun invoke(p1: Any?) {
        val p = (p1 as Number).toInt()
        ChannelSelectActivity.logger.debug("click position: $p")
        ChannelSelectActivity.activeInstance?.finish()
        ChannelSelectActivity.resultCallback = null
        ChannelSelectActivity.finished = true

        callBack(p)
    }
}

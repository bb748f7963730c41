/*
 * A one-shot landing page for a URI: start launches it with the URI as intent data, and onCreate
 * reads the status, calls the shared resultCallback and closes at once. The callback and pending
 * flag live in the companion, so they are shared across the process and outlive any one instance.
 */
package com.renrinex.android.asdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.renrinex.android.asdk.core.log.LoggerFactory

import logging.Logger

/**
 * Receives the pay pages' `<package>.asdkcallback://common[?status=succeed|canceled]` URI as its
 * data, hands the status (null when the URI carries none) to resultCallback, then finishes.
 */
class DialogActivity : Activity() {
    companion object {
        @JvmStatic
        val logger: Logger = LoggerFactory.getLogger("DialogActivityLog")

        /**
         * True while a pay page waits for its result; the pages set it false once they have handed
         * the result to this page.
         */
        @JvmStatic
        var pending: Boolean = false

        @JvmStatic
        var resultCallback: ((String?) -> Unit)? = null

        @JvmStatic
        fun start(context: Context, uri: Uri) {
            val intent = Intent(context, DialogActivity::class.java)
            intent.data = uri
            if (context !is Activity) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // without it startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = intent?.data?.getQueryParameter("status")
        logger.debug("pay callback: ${intent?.data}, status: $status")
        // With no callback set, the status is only logged and then dropped.
        resultCallback?.let { it(status) }
        finish()
    }
}

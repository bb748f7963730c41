/*
 * Formats tag and message into one info-level line on the RemoteLog logger.
 */
package app.log

import com.renrinex.android.asdk.core.log.LoggerFactory
import logging.Logger

object RemoteLog {
    @JvmField
    val logger: Logger = LoggerFactory.getLogger("RemoteLog")

    @JvmStatic
    fun log(tag: String, msg: String) {
        logger.info("tag:{}, msg:{}", tag, msg)
    }
}

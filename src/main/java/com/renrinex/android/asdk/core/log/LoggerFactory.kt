/*
 * Returns SLF4J's logger for the given name, typed as the SDK's Logger alias.
 */
package com.renrinex.android.asdk.core.log

import logging.Logger

object LoggerFactory {
    @JvmStatic
    fun getLogger(name: String): Logger = org.slf4j.LoggerFactory.getLogger(name)
}

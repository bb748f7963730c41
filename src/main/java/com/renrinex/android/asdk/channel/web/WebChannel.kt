/*
 * The companion's @JvmStatic var gives Java static get and set methods; null means no override.
 */
package com.renrinex.android.asdk.channel.web

/**
 * The web pay channel (PayChannelInfo's default class_name). DEBUG_PACKAGE_NAME_NAME, when set,
 * stands in for the app's package name in the pay pages' callback scheme.
 */
class WebChannel {
    companion object {
        @JvmStatic
        var DEBUG_PACKAGE_NAME_NAME: String? = null
    }
}

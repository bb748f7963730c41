/*
 * Serializable config response; defaults let decoding succeed when the JSON omits any field.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetConfigRsp(
    val retcode: Int = -1,
    val errmsg: String = "",
    val config: Map<String, String>? = mapOf(),
    val timestamp: Int = 0
)

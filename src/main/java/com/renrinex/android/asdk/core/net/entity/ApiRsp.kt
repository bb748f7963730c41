/*
 * Serializable response holding a numeric code, an error message and a string payload.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class ApiRsp(
    val retcode: Int,
    val errmsg: String,
    val data: String
)

/*
 * Serializable reply holding only a numeric code and an error message, without any payload.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
class ConfirmRsp(
    val retcode: Int,
    val errmsg: String
)

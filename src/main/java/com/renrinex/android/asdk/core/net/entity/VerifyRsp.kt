/*
 * Serializable response with an integer return code and an optional error message.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * Since errmsg defaults to null, input that lacks that key still decodes.
 */
@Serializable
class VerifyRsp(
    val retcode: Int,
    val errmsg: String? = null
)

/*
 * Serializable pay-channel list response; missing fields decode as retcode -1, an empty errmsg and
 * an empty channels list.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetPayListRsp (
    val retcode: Int = -1 ,
    val errmsg: String = "",
    val channels: List<PayChannelInfo>? = listOf()
)

package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * 查询订单响应
 */
@Serializable
data class QueryOrderRsp(
    val retcode: Int,
    val errmsg: String,
    val info: List<OrderInfo> = emptyList()
)

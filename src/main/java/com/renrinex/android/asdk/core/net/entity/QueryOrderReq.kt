/*
 * Defines a serializable order-query request that carries several order IDs plus app, channel,
 * timestamp and device data.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * orderType falls back to 0 when the caller or the input leaves it out.
 */
@Serializable
data class QueryOrderReq(
    @SerialName("order_id") val orderId: List<String>,
    @SerialName("app_id") val appId: String,
    val channel: String,
    val ts: Long,
    val device: DeviceInfo,
    @SerialName("order_type") val orderType: Int = 0
)

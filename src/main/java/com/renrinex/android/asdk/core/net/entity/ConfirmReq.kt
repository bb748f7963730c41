/*
 * Serializable request body carrying one order ID, serialized under the key order_id.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ConfirmReq(
    @SerialName("order_id") val orderId: String
)

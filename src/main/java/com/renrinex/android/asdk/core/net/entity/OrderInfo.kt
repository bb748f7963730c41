package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * An order in QueryOrderRsp. No member is read by the SDK, so it carries none.
 */
@Serializable
class OrderInfo

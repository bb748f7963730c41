package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * The device part of QueryOrderReq. No member is read by the SDK, so it carries none.
 */
@Serializable
class DeviceInfo

package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * The hosts part of SDKInitRsp. No member is read by the SDK, so it carries none.
 */
@Serializable
class Hosts

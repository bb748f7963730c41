package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * 获取应用配置
 */
@Serializable
class GetConfigReq(
    val keyword: String = ""
)

/*
 * Payment channel record decoded with kotlinx.serialization, mapping snake_case keys and
 * defaulting every field.
 */
package com.renrinex.android.asdk.core.net.entity

import com.renrinex.android.asdk.channel.web.WebChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing class_name falls back to WebChannel's JVM class name, and a missing init_params stays
 * null.
 */
@Serializable
data class PayChannelInfo(
    val id: Long = 0,
    val name: String = "",
    val desc: String = "",
    val icon: String = "",
    @SerialName("init_params") val initParams: Map<String, String>? = null,
    @SerialName("class_name") val className: String = WebChannel::class.java.name,
    @SerialName("verify_status") val verifyStatus: Int = 0,
)

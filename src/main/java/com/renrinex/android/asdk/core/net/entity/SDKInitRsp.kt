/*
 * Serializable response model in which every field has a default, so keys missing from the payload
 * still decode.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing retcode reads as -1, and a missing package_names reads as an empty list.
 */
@Serializable
data class SDKInitRsp(
    val retcode: Int = -1,
    val errmsg: String? = null,
    val encryption: Encryption? = null,
    val hosts: Hosts? = null,
    @SerialName("package_names") val packageNames: List<String>? = emptyList()
)

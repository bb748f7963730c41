/*
 * Deserializable holder for the private_key and apk_sign strings; either key, if missing, decodes
 * as an empty string.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Encryption(
    @SerialName("private_key")
    val privateKey: String = "",
    @SerialName("apk_sign")
    val apkSign: String = "",
)

package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

/**
 * A product as passed to the channel page ("key_product" extra) and listed by GetProductRsp.
 * Absent keys decode to empty strings.
 */
@Serializable
data class Product(
    val id: String = "",
    val name: String = "",
    val symbol: String = "",
    val price: String = "",
    val logo: String = ""
)

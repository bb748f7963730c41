/*
 * Serializable response mapping string keys to Product; retcode and errmsg must be present, while
 * a missing products decodes as null.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
data class GetProductRsp (
    val retcode: Int,
    val errmsg: String,
    val products: Map<String, Product>? = null
)

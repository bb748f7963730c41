/*
 * Holds the token, product id, type and count of an acknowledged purchase.
 */
package ru.jalnotro.sdk.storage

import ru.jalnotro.sdk.model.MarketProductType

internal data class AcknowledgedPurchaseResult(
    val token: String,
    val productId: String,
    val productType: MarketProductType,
    val count: Int
)

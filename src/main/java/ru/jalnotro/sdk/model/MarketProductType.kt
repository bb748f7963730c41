/*
 * Names the three product kinds the store model tells apart: consumable, non-consumable and
 * subscription.
 */
package ru.jalnotro.sdk.model

enum class MarketProductType {
	CONSUMABLE,
	NON_CONSUMABLE,
	SUBSCRIPTION
}

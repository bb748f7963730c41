/*
 * Analytics event for a confirmed purchase, reporting session id, product id and price as extra
 * data.
 */
package ru.jalnotro.sdk.analytics

internal data class PaymentSuccess(
	val sessionId: String,
	val productGuid: String,
	val price: Float
) : RawAnalyticsEvent(
	category = "confirmed",
	action = "uspeshnaya_pokupka",
	additionalData = mapOf("session_id" to sessionId, "product_id" to productGuid, "price" to price)
)

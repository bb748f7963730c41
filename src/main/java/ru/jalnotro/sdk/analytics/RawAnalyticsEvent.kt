package ru.jalnotro.sdk.analytics

/**
 * An analytics event as sent: category, action and the event's own values.
 */
internal open class RawAnalyticsEvent(
	val category: String,
	val action: String,
	val additionalData: Map<String, Any>
)

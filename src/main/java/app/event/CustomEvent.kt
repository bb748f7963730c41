package app.event

/**
 * A custom event for the event SDK: the object it concerns (none for plain events), its code and
 * its params.
 */
class CustomEvent(val target: Any?, val eventCode: String, val params: Map<String, Any?>)

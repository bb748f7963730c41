package app.pack

/** A channel read from the apk; success is false when the place held none. */
data class ChannelResult(
    @JvmField val success: Boolean = false,
    @JvmField val channel: String? = null
)

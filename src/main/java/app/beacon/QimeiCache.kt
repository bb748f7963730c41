/*
 * Keeps a single process-wide instance. cachedValue is volatile, so a copy written on one thread
 * is seen on others, while qimei() always returns null.
 */
package app.beacon

/**
 * The device key for sampling: the live qimei (the upload SDK's device id) and a cached copy of
 * the stored one.
 */
class QimeiCache private constructor() {
    @Volatile
    var cachedValue: String? = null

    /** No upload SDK issues a qimei in this build, so there is no live value: callers use the stored key. */
    fun qimei(): String? = null

    companion object {
        private val instance = QimeiCache()

        @JvmStatic
        fun getInstance(): QimeiCache = instance
    }
}

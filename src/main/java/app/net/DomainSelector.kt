/*
 * Each read and update of a method's position runs under the object lock. The URL list is re-read
 * from settings on every call.
 */
package app.net

import app.device.SettingsReader
import com.renrinex.android.asdk.core.ASDKManager

/**
 * The backend's base URLs, tried in turn. They come from the local setting "asdk_base_urls"
 * (comma-separated, e.g. "http://127.0.0.1:1234,http://127.0.0.1:5678"): one list for every
 * method, and one position per method ("report", "config").
 */
object DomainSelector {
    const val BASE_URLS_SETTING: String = "asdk_base_urls"

    private val positions = HashMap<String, Int>()

    /** The URL at the method's position (first = true starts again at 0); null once used up. */
    @JvmStatic
    @Synchronized
    fun getBaseUrl(method: String, first: Boolean): String? {
        if (first) {
            positions[method] = 0
        }
        // An unset method starts at position 0. Past the end, getOrNull gives null: for example,
        // position 2 with two URLs.
        return baseUrls().getOrNull(positions[method] ?: 0)
    }

    /** Ends the test of a failed URL: the method moves on to the next one. */
    @JvmStatic
    @Synchronized
    fun finishTest(url: String, method: String, retry: Int) {
        positions[method] = (positions[method] ?: 0) + 1
    }

    private fun baseUrls(): List<String> =
        (SettingsReader.getString(ASDKManager.app, BASE_URLS_SETTING) ?: "")
            .split(",")
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
}

/*
 * Reads on demand with no caching, so each call sees the latest remote config or stored
 * preference.
 */
package app.device

import android.content.Context
import app.config.RainbowConfigManager

/**
 * Two kinds of settings:
 * - getSetting: the remote config value served by the config backend (RainbowConfigManager),
 *   "" when unset;
 * - getString / read: the SDK's local stored values, in the SharedPreferences file
 *   "asdk_settings" (written by the host app or a test), null when absent.
 */
object SettingsReader {
    const val LOCAL_SETTINGS: String = "asdk_settings"

    @JvmStatic
    fun getSetting(ctx: Context, key: String): String = RainbowConfigManager.getConfig(key) ?: ""

    /**
     * read gives exactly getString's result. A missing key gives null here, where getSetting gives
     * "" instead.
     */
    @JvmStatic
    fun getString(ctx: Context, key: String): String? =
        ctx.getSharedPreferences(LOCAL_SETTINGS, Context.MODE_PRIVATE).getString(key, null)

    @JvmStatic
    fun read(ctx: Context, key: String): String? = getString(ctx, key)
}

/*
 * Starting the SDK is asynchronous, so startSdk blocks until every served setting reads back from
 * RainbowConfigManager before it refreshes the adapter. The config server is always added last to
 * the base URLs.
 */
package app.beacon

import app.testkit.localSetting
import app.testkit.waitFor
import android.app.Application
import app.config.RainbowConfigManager
import backend.ConfigServer
import com.renrinex.android.asdk.core.ASDKManager
import org.robolectric.RuntimeEnvironment

/** Starts the SDK the way a host app does, with its settings served by [config]. */
object ReportTestKit {
    /** Serves [settings], points the SDK at [baseUrls], inits it and waits until it has the settings. */
    fun startSdk(config: ConfigServer, settings: Map<String, String>, vararg baseUrls: String): Application {
        config.config.putAll(settings)
        val app = RuntimeEnvironment.getApplication()
        localSetting("asdk_base_urls", (baseUrls.toList() + config.baseUrl).joinToString(","))
        ASDKManager.init(app)
        waitFor("settings") { settings.all { (k, v) -> RainbowConfigManager.getConfig(k) == v } }
        // Runs only after the settings have arrived, so the adapter picks up the values just
        // served.
        BeaconHttpAdapter.refreshConfig()
        return app
    }
}

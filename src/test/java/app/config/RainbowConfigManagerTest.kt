/*
 * Checks one full config fetch. With the first base URL down, the SDK must reach the second
 * server, deliver a key to its subscriber and answer getConfig. It must also store the whole map
 * in SharedPreferences and pass the plugin's URL on.
 */
package app.config

import app.device.ConfigSerializer
import app.testkit.localSetting
import app.testkit.testApp
import app.testkit.waitFor
import app.webchannel.WebChannelPlugin
import backend.ConfigServer
import com.renrinex.android.asdk.core.ASDKManager
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RainbowConfigManagerTest {
    @Test
    fun fetchesFromServerDeliversAndStores() {
        val scripts = "https://scripts.test/config.json"
        val served = mapOf("k" to "v", "webChannelPluginConfig" to scripts)
        val server = ConfigServer(served).start()
        // The first base URL is down: the requester moves on to the next one.
        val down = ConfigServer(emptyMap()).start().apply { stop() }
        try {
            localSetting("asdk_base_urls", "${down.baseUrl},${server.baseUrl}")
            ASDKManager.init(testApp())
            val got = AtomicReference<String>()
            RainbowConfigManager.subscribeConfig("k") { got.set(it) }
            waitFor { got.get() != null }
            assertEquals("v", got.get())
            assertEquals("v", RainbowConfigManager.getConfig("k"))
            // An unknown key reads as an empty string, not null.
            assertEquals("", RainbowConfigManager.getConfig("absent"))
            val sp = testApp().getSharedPreferences("rainbow_config", 0)
            // The store is written apart from delivery, so the test waits for it as well.
            waitFor { sp.contains("config_key") }
            assertEquals(served, ConfigSerializer.deserialize(sp.getString("config_key", "")!!))
            // The plugin's subscription reached its override, which keeps the url and loads it again.
            val configUrl = WebChannelPlugin::class.java.getDeclaredField("configUrl").apply { isAccessible = true }
            // Read by reflection because configUrl is not public; it must equal the served
            // webChannelPluginConfig value.
            assertEquals(scripts, configUrl.get(null))
        } finally {
            server.stop()
        }
    }
}

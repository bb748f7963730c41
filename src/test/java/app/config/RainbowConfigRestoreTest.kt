/*
 * Checks that when the config server cannot be reached, RainbowConfigManager falls back to the
 * JSON stored in the rainbow_config preferences. The stored value must reach both a subscriber and
 * getConfig.
 */
package app.config

import app.testkit.localSetting
import app.testkit.testApp
import app.testkit.waitFor
import backend.ConfigServer
import com.renrinex.android.asdk.core.ASDKManager
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RainbowConfigRestoreTest {
    @Test
    fun serverDownRestoresStoredConfig() {
        // Starting and at once stopping the server gives a base URL that refuses connections, so
        // every fetch fails.
        val down = ConfigServer(emptyMap()).start().apply { stop() }
        localSetting("asdk_base_urls", down.baseUrl)
        testApp().getSharedPreferences("rainbow_config", 0).edit()
            .putString("config_key", """{"k":"stored"}""").commit()
        ASDKManager.init(testApp())
        val got = AtomicReference<String>()
        RainbowConfigManager.subscribeConfig("k") { got.set(it) }
        waitFor { got.get() != null }
        assertEquals("stored", got.get())
        assertEquals("stored", RainbowConfigManager.getConfig("k"))
    }
}

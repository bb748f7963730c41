/*
 * Test setup for the web-channel plugin. start aims asdk_base_urls at a new ConfigServer and inits
 * ASDKManager. It then blocks until the plugin's config subscription fires and configsByHost
 * fills. cache puts text where the plugin keeps a URL's remote config.
 */
package app.webchannel

import android.app.Application
import app.config.RainbowConfigManager
import app.testkit.localSetting
import app.testkit.waitFor
import backend.ConfigServer
import com.renrinex.android.asdk.core.ASDKManager
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** Starts the SDK as a host app does, against a config server on this machine, and waits for its first config fetch and the plugin's first config. */
object TestSdk {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(values: Map<String, String>): ConfigServer {
        val server = ConfigServer(values).start()
        localSetting("asdk_base_urls", server.baseUrl)
        ASDKManager.init(app)
        val answered = CountDownLatch(1)
        RainbowConfigManager.subscribeConfig("webChannelPluginConfig") { answered.countDown() }
        // await returns after ten seconds even without an answer; the waitFor after it is what
        // fails the test.
        answered.await(10, TimeUnit.SECONDS)
        waitFor("plugin config") { WebChannelPlugin.configsByHost.isNotEmpty() }
        return server
    }

    /** Writes the cache file of a remote address: cacheDir/webChannelPlugin/<32-digit MD5>. */
    fun cache(url: String, text: String) {
        // %032x pads with the leading zeros BigInteger drops, so a digest starting with a zero
        // byte still gives 32 digits.
        val md5 = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(url.toByteArray())))
        File(app.cacheDir, "webChannelPlugin/$md5").apply { parentFile!!.mkdirs() }.writeText(text)
    }
}

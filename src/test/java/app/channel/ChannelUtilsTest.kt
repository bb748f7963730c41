/*
 * Checks that getChannel refuses to run before PackChannelApk.init and afterwards reads the apk
 * only once: rewriting the apk with another channel leaves the answer at "gp".
 */
package app.channel

import app.pack.PackChannelApk
import app.testkit.pointAppAt
import app.testkit.testApp
import app.testkit.writeApk
import com.renrinex.android.asdk.core.ASDKManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelUtilsTest {
    @Test
    fun readsSigningBlockChannelOnceAfterInit() {
        ASDKManager.app = testApp()
        val apk = File(testApp().cacheDir, "base.apk")
        writeApk(apk, "gp", null)
        pointAppAt(apk)
        // The apk is already in place, so only the missing init causes this failure.
        val e = assertThrows(RuntimeException::class.java) { ChannelUtils.getChannel() }
        assertEquals("checkInit|PackChannelApk.init() uninitialized", e.message)
        PackChannelApk.init()
        assertEquals("gp", ChannelUtils.getChannel())
        writeApk(apk, "other", null)
        assertEquals("gp", ChannelUtils.getChannel())
        assertEquals("1.0.4_10004_49", ChannelUtils.getVersion())
    }
}

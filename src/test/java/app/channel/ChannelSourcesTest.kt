/*
 * Checks where ChannelUtils takes the channel from, writing a fresh apk for each case and pointing
 * the app at it. getChannel keeps its first answer, so channel clears the cached field by
 * reflection before every read.
 */
package app.channel

import android.content.pm.ApplicationInfo
import app.pack.PackChannelApk
import app.testkit.localSetting
import app.testkit.pointAppAt
import app.testkit.testApp
import app.testkit.writeApk
import com.renrinex.android.asdk.core.ASDKManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelSourcesTest {
    private val apk by lazy { File(testApp().cacheDir, "base.apk") }

    private fun channelOf(block: String?, comment: String?) = channel { writeApk(it, block, comment) }

    private fun channel(write: (File) -> Unit): String {
        write(apk)
        pointAppAt(apk)
        ChannelUtils::class.java.getDeclaredField("channel").apply { isAccessible = true }.set(null, null)
        return ChannelUtils.getChannel()
    }

    @Test
    fun primaryThenCommentThenNone() {
        ASDKManager.app = testApp()
        PackChannelApk.init()
        // A channel in the apk's block wins over a "channel=" comment. Without a block the comment
        // is used, and any other comment, no comment, or a file that is not a zip gives an empty
        // string.
        assertEquals("gp", channelOf("gp", "channel=huawei"))
        assertEquals("huawei", channelOf(null, "channel=huawei"))
        assertEquals("", channelOf(null, "built by zip"))
        assertEquals("", channelOf(null, null))
        assertEquals("", channel { it.writeText("not a zip") })
    }

    @Test
    fun debugApkChannelSettingWinsInDebugMode() {
        ASDKManager.app = testApp()
        PackChannelApk.init()
        // The setting counts only for a debuggable app, so the flag is set first; an empty setting
        // falls back to the apk's own channel.
        testApp().applicationInfo.flags = testApp().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        localSetting("debug_apk_channel", "qa")
        assertEquals("qa", channelOf("gp", null))
        localSetting("debug_apk_channel", "")
        assertEquals("gp", channelOf("gp", null))
    }
}

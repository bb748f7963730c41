/*
 * Checks that shouldSample decides from the CRC32 of the key under key_qimei_cache, taken modulo
 * 100, against the given threshold. The answer must stay the same over repeated calls.
 */
package app.report

import com.renrinex.android.asdk.core.ASDKManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class SampledReportHandlerTest {
    @Test
    fun sameStoredKeyGivesSameAnswerByCrcModPercentage() {
        val app = RuntimeEnvironment.getApplication()
        ASDKManager.app = app
        val prefs = app.getSharedPreferences("asdk_settings", 0)
        prefs.edit().putString("key_qimei_cache", "device-key-1").commit()
        // A threshold of crc + 1 samples in and a threshold of crc does not. So the key samples in
        // only when its remainder is below the first argument.
        val crc = CRC32().apply { update("device-key-1".toByteArray()) }.value % 100
        repeat(3) {
            assertEquals(true, SampledReportHandler.shouldSample(crc + 1, 100))
            assertEquals(false, SampledReportHandler.shouldSample(crc, 100))
        }
        // The key read once is kept for the process: "device-key-6" (CRC % 100 = 0) would sample in.
        prefs.edit().putString("key_qimei_cache", "device-key-6").commit()
        assertEquals(false, SampledReportHandler.shouldSample(crc, 100))
    }
}

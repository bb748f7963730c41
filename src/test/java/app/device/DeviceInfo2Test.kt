/*
 * Checks how DeviceInfo2 builds its user agent from the http.agent system property, and that it
 * reports the OS brand.
 */
package app.device

import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceInfo2Test {
    private fun agentFor(httpAgent: String): String? {
        System.setProperty("http.agent", httpAgent)
        // Clearing the cached value makes userAgent rebuild from the property just set.
        DeviceInfo2.cachedUserAgent = null
        return DeviceInfo2.userAgent
    }

    @Test
    fun userAgentAndOsBrand() {
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15); renrinex/asdk/1.0.4", agentFor("Dalvik/2.1.0 (Linux; U; Android 15)"))
        assertEquals("android", DeviceInfo2.getOsBrand())
    }

    @Test
    fun httpAgentWithBadHeaderCharsGivesDefaultAlone() {
        assertEquals("renrinex/asdk/1.0.4", agentFor("Dalvik\n2.1"))
    }
}

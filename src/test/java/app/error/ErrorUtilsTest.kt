/*
 * Checks what fillErrorInfo puts in return_code, error_msg and error_stack. With a cause, class
 * names and messages are joined by a slash. The stack keeps three frames, then a "caused by"
 * marker, then those cause frames not already listed.
 */
package app.error

import com.renrinex.android.asdk.base.ASDKException
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorUtilsTest {
    /**
     * Frames as strings, the same form the expected stack text is built from.
     */
    private fun stackOf(e: Throwable) = e.stackTrace.map { it.toString() }

    @Test
    fun causeAddsItsNameMessageAndUnlistedFrames() {
        val cause = IllegalStateException("inner")
        val e = RuntimeException("outer", cause)
        val info = fillErrorInfo(HashMap(), e)
        assertEquals("java.lang.RuntimeException/java.lang.IllegalStateException", info["return_code"])
        assertEquals("outer/inner", info["error_msg"])
        // The cause's frames below its first one are already listed for e.
        val expected = stackOf(e).take(3) + "caused by java.lang.IllegalStateException" + stackOf(cause)[0]
        assertEquals(expected.joinToString("\n"), info["error_stack"])
    }

    @Test
    fun withoutCause() {
        val e = IllegalArgumentException()
        val info = fillErrorInfo(HashMap(), e)
        assertEquals("java.lang.IllegalArgumentException", info["return_code"])
        // A null message is stored as an empty string rather than left out.
        assertEquals("", info["error_msg"])
        assertEquals(stackOf(e).take(3).joinToString("\n"), info["error_stack"])

        val sdk = fillErrorInfo(HashMap(), ASDKException("boom"))
        assertEquals(ASDKException::class.java.name, sdk["return_code"])
        assertEquals("boom", sdk["error_msg"])
        // An ASDKException without a cause gives an empty stack, while plain exceptions keep three
        // frames.
        assertEquals("", sdk["error_stack"])
        val withCause = fillErrorInfo(HashMap(), ASDKException("boom", e))
        // With a cause, the marker is the fourth line, so three lines come before it.
        assertEquals("caused by java.lang.IllegalArgumentException", (withCause["error_stack"] as String).lines()[3])
    }
}

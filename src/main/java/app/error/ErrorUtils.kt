/*
 * Fills a report map with a Throwable's class names, messages and a short stack trace that also
 * covers its direct cause.
 */
package app.error

import com.renrinex.android.asdk.base.ASDKException

fun getErrorType(e: Throwable?): String {
    // A null throwable reports "0" as its type.
    var result = "0"
    if (e != null) {
        result = if (e.cause != null) {
            e.javaClass.name + "/" + e.cause?.javaClass?.name
        } else {
            e.javaClass.name
        }
    }
    return result
}


fun getErrorMessage(e: Throwable?): String {
    var result = ""
    if (e == null) return result
    return if (e.cause != null) {
        // String concatenation turns a null message into the text "null", as in "null/timeout".
        e.message + "/" + e.cause?.message
    } else {
        e.message ?: result
    }
}


fun fillErrorInfo(crashInfo: MutableMap<String, Any>, e: Throwable?): Map<String, Any> {
    val maxStackDepth = 3
    crashInfo["return_code"] = getErrorType(e)
    crashInfo["error_msg"] = getErrorMessage(e)
    var errorStack = ""
    // An ASDKException without a cause gets an empty error_stack.
    if (e != null && (e !is ASDKException || e.cause != null)) {
        val stackTrace = e.stackTrace
        val stackTraceStr = StringBuilder()
        val sets: MutableSet<String> = HashSet()
        for (i in 0 until maxStackDepth.coerceAtMost(stackTrace.size)) {
            val method = stackTrace[i].toString()
            sets.add(method)
            stackTraceStr.append(method).append("\n")
        }
        val cause = e.cause
        if (cause != null) {
            stackTraceStr.append("caused by " + cause.javaClass.name).append('\n')
            val causeStacks = cause.stackTrace
            for (i in 0 until maxStackDepth.coerceAtMost(causeStacks.size)) {
                val method = causeStacks[i].toString()
                // Only the first 3 frames of the direct cause are checked, and frames already
                // printed from the outer throwable are skipped.
                if (!sets.contains(method)) {
                    stackTraceStr.append(causeStacks[i].toString()).append("\n")
                }
            }
        }
        errorStack = stackTraceStr.toString().trim()
    }
    crashInfo["error_stack"] = errorStack
    // Returns the same map that was passed in, now filled in.
    return crashInfo
}

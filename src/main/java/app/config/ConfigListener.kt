/*
 * A fun interface, so Kotlin callers may pass a lambda.
 */
package app.config

/** Receives a config map (all values, or those of the keys asked for). */
fun interface ConfigListener {
    fun onResult(result: Map<String, String>)
}

/*
 * Also a fun interface: a lambda taking the value will do.
 */
package app.config

/** Receives one subscribed key's value ("" when the config lacks it). */
fun interface ConfigListener2 {
    fun onValue(value: String)
}

/*
 * For example, join("ab", "c") gives "abc". This object is unrelated to java.util.StringJoiner.
 */
package app.util

object StringJoiner {
    /** The parts concatenated in order, with no separator. */
    @JvmStatic
    fun join(vararg parts: String): String = parts.joinToString("")
}

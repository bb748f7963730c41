/*
 * Lowercase digits indexed by nibble value: hexDigits[10] is 'a'.
 */
package app.device

object HexUtils {
    @JvmField
    val hexDigits: CharArray = "0123456789abcdef".toCharArray()
}

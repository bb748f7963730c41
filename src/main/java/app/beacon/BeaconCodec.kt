/*
 * Converts upload bodies to and from gzip. ReportSender encodes each packed request here and
 * decodes the server's gzip answer here before unpacking it.
 */
package app.beacon

import com.tencent.beacon.pack.ResponsePackageV2
import com.tencent.beacon.pack.b_2
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The encoding of upload bodies between the SDK and the report server: gzip of the packed
 * package bytes.
 */
object BeaconCodec {
    @JvmStatic
    fun encode(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // use closes the gzip stream before toByteArray runs, and closing is what writes the gzip
        // trailer; reading output inside the block would give a truncated stream.
        GZIPOutputStream(output).use { it.write(data) }
        return output.toByteArray()
    }

    @JvmStatic
    fun decode(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

    /** The encoded empty response package, the starting point of every answer to the upload SDK. */
    @JvmField
    val RESPONSE_TEMPLATE: ByteArray = encode(b_2().also { ResponsePackageV2().writeTo(it) }.b())
}

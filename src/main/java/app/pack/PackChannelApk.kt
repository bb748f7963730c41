/*
 * Both readers first find the end-of-central-directory record by scanning the file's tail
 * backwards. readChannel then follows the record's central directory offset back to the signing
 * block and walks its pairs, while readChannelFallback parses only the record's comment. Each call
 * opens the file read-only and closes it before returning. A malformed structure gives an empty
 * result, but I/O errors such as a missing file reach the caller.
 */
package app.pack

import com.renrinex.android.asdk.core.log.LoggerFactory
import logging.Logger
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the distribution channel that the packer wrote into the apk file. Two places, both
 * little-endian as in the zip format:
 *
 * Primary: an id-value pair in the APK Signing Block, the block that ends just before the zip
 * central directory. Its layout: uint64 size (of the rest of the block), then pairs of
 * [uint64 length of id + value][uint32 id][value], then uint64 size again and the 16-byte magic
 * "APK Sig Block 42". The channel pair has the id CHANNEL_BLOCK_ID (0x7263686E) and its value is
 * the channel name in UTF-8.
 *
 * Fallback: the comment of the zip end-of-central-directory record, UTF-8 text
 * "channel=<name>" (COMMENT_PREFIX followed by the name).
 *
 * A place without a channel (or a file without that place) gives ChannelResult(success = false).
 */
object PackChannelApk {
    const val CHANNEL_BLOCK_ID: Int = 0x7263686E
    const val COMMENT_PREFIX: String = "channel="

    private const val EOCD_SIGNATURE = 0x06054b50
    private const val EOCD_MIN_SIZE = 22
    private const val SIG_BLOCK_MAGIC = "APK Sig Block 42"

    @JvmField
    val logger: Logger = LoggerFactory.getLogger("PackChannelApkLog")

    @Volatile
    var initialized: Boolean = false
        private set

    @JvmStatic
    fun init() {
        initialized = true
        logger.debug("PackChannelApk initialized")
    }

    /** The channel from the APK Signing Block. */
    @JvmStatic
    fun readChannel(apk: File): ChannelResult {
        RandomAccessFile(apk, "r").use { raf ->
            val eocd = findEocd(raf) ?: return ChannelResult()
            val cdOffset = eocd.cdOffset
            // The area before the central directory must hold the 8-byte leading size plus the
            // 24-byte footer, and the central directory must start no later than the record.
            if (cdOffset < 32 || cdOffset > eocd.offset) return ChannelResult()
            // Footer: uint64 size + 16-byte magic, right before the central directory.
            val footer = read(raf, cdOffset - 24, 24)
            if (String(footer, 8, 16, Charsets.US_ASCII) != SIG_BLOCK_MAGIC) return ChannelResult()
            val blockSize = footer.le().getLong(0)
            // The stored size excludes its own leading uint64: cdOffset 4096 and size 1000 give a
            // block start of 3088.
            val blockStart = cdOffset - blockSize - 8
            if (blockSize < 24 || blockStart < 0 || blockSize - 24 > Int.MAX_VALUE) return ChannelResult()
            // The pairs lie between the leading size and the footer: 976 bytes starting at 3096 in
            // the example above.
            val pairs = read(raf, blockStart + 8, (blockSize - 24).toInt()).le()
            while (pairs.remaining() >= 12) {
                val length = pairs.long
                // The length counts id plus value, so it is at least 4; a length beyond the bytes
                // left ends the scan with no channel.
                if (length < 4 || length > pairs.remaining()) break
                val id = pairs.int
                val value = ByteArray((length - 4).toInt())
                pairs.get(value)
                // Pairs with other ids are skipped whole, since their values were already read.
                // The first channel pair wins, and an empty value gives success false with channel
                // "".
                if (id == CHANNEL_BLOCK_ID) {
                    val channel = String(value, Charsets.UTF_8)
                    return ChannelResult(channel.isNotEmpty(), channel)
                }
            }
        }
        return ChannelResult()
    }

    /** The channel from the zip end-of-central-directory comment. */
    @JvmStatic
    fun readChannelFallback(apk: File): ChannelResult {
        val eocd = RandomAccessFile(apk, "r").use { findEocd(it) } ?: return ChannelResult()
        val comment = String(eocd.comment, Charsets.UTF_8)
        if (!comment.startsWith(COMMENT_PREFIX)) return ChannelResult()
        // Only a prefix at the very start counts, and the name is trimmed: "channel= beta \n"
        // gives "beta".
        val channel = comment.removePrefix(COMMENT_PREFIX).trim()
        return ChannelResult(channel.isNotEmpty(), channel)
    }

    private class Eocd(val offset: Long, val cdOffset: Long, val comment: ByteArray)

    /** The last EOCD record whose comment runs exactly to the end of the file. */
    private fun findEocd(raf: RandomAccessFile): Eocd? {
        val length = raf.length()
        if (length < EOCD_MIN_SIZE) return null
        /**
         * A record is 22 bytes plus a comment of at most 65535 bytes, so it lies within that much
         * of the tail; shorter files are read whole.
         */
        val tailSize = minOf(length, (EOCD_MIN_SIZE + 0xFFFF).toLong()).toInt()
        val tail = read(raf, length - tailSize, tailSize)
        val buffer = tail.le()
        for (i in tailSize - EOCD_MIN_SIZE downTo 0) {
            if (buffer.getInt(i) != EOCD_SIGNATURE) continue
            val commentLength = buffer.getShort(i + 20).toInt() and 0xFFFF
            // This rejects signature bytes that occur by chance inside a comment: in a 100-byte
            // tail, a match at 78 counts only with comment length 0.
            if (i + EOCD_MIN_SIZE + commentLength == tailSize) {
                val cdOffset = buffer.getInt(i + 16).toLong() and 0xFFFFFFFFL
                return Eocd(length - tailSize + i, cdOffset, tail.copyOfRange(i + EOCD_MIN_SIZE, tailSize))
            }
        }
        return null
    }

    private fun read(raf: RandomAccessFile, offset: Long, size: Int): ByteArray {
        val bytes = ByteArray(size)
        raf.seek(offset)
        raf.readFully(bytes)
        return bytes
    }

    private fun ByteArray.le(): ByteBuffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
}

/*
 * Shared Robolectric helpers. They cover the test application, writes to the asdk_settings
 * preferences and a loop that idles the main looper until a condition holds. They also build an
 * apk with a channel and point the app's sourceDir at it.
 */
package app.testkit

import android.app.Application
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun testApp(): Application = RuntimeEnvironment.getApplication()

/** A local SDK setting, as a host app writes it. */
fun localSetting(key: String, value: String) {
    testApp().getSharedPreferences("asdk_settings", 0).edit().putString(key, value).commit()
}

/** Idles the main looper until cond holds (background threads get up to 10 s); fails after that. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // The deadline is checked after cond, so a true condition always returns. Otherwise check
        // throws IllegalStateException naming what.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * An apk (zip) as the packer leaves it: the channel as pair 0x7263686E of an APK Signing Block
 * before the central directory, and/or a zip comment.
 */
fun writeApk(file: File, blockChannel: String?, comment: String?) {
    val bos = ByteArrayOutputStream()
    ZipOutputStream(bos).use { z ->
        comment?.let { z.setComment(it) }
        z.putNextEntry(ZipEntry("classes.dex"))
        z.write(1)
        z.closeEntry()
    }
    val zip = bos.toByteArray()
    if (blockChannel == null) return file.writeBytes(zip)
    // The end-of-central-directory record is 22 bytes plus the comment, so it starts that far from
    // the end. Its offset 16 holds where the central directory starts.
    val eocd = zip.size - 22 - (comment?.toByteArray()?.size ?: 0)
    val zb = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
    val cd = zb.getInt(eocd + 16)
    val value = blockChannel.toByteArray()
    // The size counts all after its own first field: the pair (8-byte length, 4-byte id, value),
    // the repeated size and the 16-byte magic. A 5-byte value gives 12 + 5 + 24 = 41, in a 49-byte
    // buffer.
    val size = 12L + value.size + 24
    val block = ByteBuffer.allocate(8 + size.toInt()).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(size).putLong(4L + value.size).putInt(0x7263686E).put(value)
        .putLong(size).put("APK Sig Block 42".toByteArray())
    // The block goes in front of the central directory, so the recorded offset moves by the
    // block's length.
    zb.putInt(eocd + 16, cd + block.capacity())
    file.writeBytes(zip.copyOfRange(0, cd) + block.array() + zip.copyOfRange(cd, zip.size))
}

/** Makes the package manager give apk as the app's sourceDir. */
fun pointAppAt(apk: File) {
    val app = testApp()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.sourceDir = apk.path
}

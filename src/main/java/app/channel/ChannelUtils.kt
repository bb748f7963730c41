/*
 * Works out the install channel string once per process and keeps it in memory. getChannel first
 * tries a debug-only settings override. Otherwise it reads the channel from the installed APK
 * through PackChannelApk, and uses that class's fallback reader when the first read does not
 * succeed. The other members only return the fixed version constant and the device ABI list.
 */
package app.channel

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import app.device.DebugMode
import app.device.SettingsReader
import app.log.RemoteLog
import app.pack.ChannelResult
import app.pack.PackChannelApk
import com.renrinex.android.asdk.core.ASDKManager
import java.io.File

object ChannelUtils {
    const val VERSION = "1.0.4_10004_49"

    /**
     * Stays null until getChannel finishes once. After that it holds the result, even an empty
     * one, so later calls return it without reading the APK again.
     */
    private var channel: String? = null

    fun getVersion(): String {
        return VERSION
    }

    fun getSupportedAbis(): Array<String> {
        return Build.SUPPORTED_ABIS
    }

    fun getChannel(): String {
        if (channel != null) {
            return channel!!
        }
        val app = ASDKManager.app
        val isDebugMode = DebugMode.isDebugMode()
        var readChannel = ""
        // The do-while(false) works as a breakable block: every break jumps straight to logging
        // and caching the value gathered so far.
        do {
            if (isDebugMode) {
                val midasChannel =
                    SettingsReader.getString(ASDKManager.app, "debug_apk_channel")
                if (!midasChannel.isNullOrEmpty()) {
                    readChannel = midasChannel
                    break
                }
            }
            val packageName = app.packageName
            var appInfo: ApplicationInfo? = null
            // The sourceDir of the ApplicationInfo is the path of the installed base APK, and the
            // channel is read from that file. A lookup failure is only printed, and the channel
            // then ends up empty.
            try {
                // 获取应用程序信息，包括 apk 路径
                appInfo = app.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val sourceDir = if (appInfo != null) appInfo.sourceDir else ""
            if (sourceDir.isNullOrEmpty()) {
                readChannel = ""
                break
            }
            val f = File(sourceDir)
            if (!f.exists()) {
                readChannel = ""
                break
            }

            // This check sits outside the try, so the exception reaches the caller. Because
            // channel stays null, a later call retries once init has run.
            if (!PackChannelApk.initialized) {
                throw RuntimeException("checkInit|PackChannelApk.init() uninitialized")
            }
            var result = ChannelResult()
            try {
                if (!f.exists() || !f.isFile) {
                    throw Exception(
                        String.format(
                            "getApkChannel|apk=%s,Does not exist or is not a file",
                            f.absolutePath
                        )
                    )
                }
                result = PackChannelApk.readChannel(f)
                // 首选方式未读到渠道时, 使用备用方式读取
                if (!result.success) {
                    result = PackChannelApk.readChannelFallback(f)
                }
            } catch (e: Throwable) {
                PackChannelApk.logger.info(
                    String.format("getApkChannel|apk=%s|%s", f.absolutePath, e.message)
                )
            }
            readChannel = result.channel ?: ""
        } while (false)
        RemoteLog.log("ClientUtilsLog", "readChanel: $readChannel")
        channel = readChannel
        if (TextUtils.isEmpty(channel) && DebugMode.isDebugMode()) {
            channel = ""
        }

        return channel ?: ""
    }
}

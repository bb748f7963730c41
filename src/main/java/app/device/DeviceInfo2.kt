/*
 * Reports device facts for the SDK: whether the OS is Harmony, the supported ABIs read straight
 * from Build, and a User-Agent string. The Harmony check runs by reflection and its result is kept
 * in isHarmonyOs. The User-Agent is built once from the http.agent system property and the SDK
 * default, then kept in cachedUserAgent under userAgentLock.
 */
package app.device

import android.os.Build
import app.util.StringJoiner
import okhttp3.Request

object DeviceInfo2 {

    /**
     * 我们约定：
     * User-Agent: $http.agent; renrinex/asdk/1.0.4
     */
    @JvmField
    var cachedUserAgent: String? = null

    @JvmField
    var isHarmonyOs: Boolean? = null

    @JvmField
    val defaultUserAgent = StringJoiner.join("renrinex/asdk/", "1.0.4")

    @JvmField
    val userAgentLock = Any()

    /**
     * 返回系统类型：harmony 或 android
     */
    @Suppress("JoinDeclarationAndAssignment")
    @JvmStatic
    fun getOsBrand(): String {
        if (isHarmonyOs == null) {
            // Any failure, such as the class or method being absent, counts as not Harmony, and
            // the result is stored so later calls skip the reflection.
            isHarmonyOs = try {
                val buildExCls = Class.forName("com.huawei.system.BuildEx")
                "harmony" == buildExCls.getMethod("getOsBrand").invoke(buildExCls)
            } catch (e: Exception) {
                false
            }
        }
        if (isHarmonyOs == true) {
            return "harmony"
        }
        return "android"
    }

    fun getSupportedAbis(): Array<String> {
        return Build.SUPPORTED_ABIS
    }

    /* 获取 User-Agent，http.agent 不可用时使用默认值 */
    val userAgent: String?
        get() {
            // Double-checked: the unlocked read skips the lock once a value is cached, and the
            // second check inside userAgentLock stops two threads from both building it.
            if (cachedUserAgent == null) {
                synchronized(userAgentLock) {
                    if (cachedUserAgent == null) {
                        var agent: String? = defaultUserAgent
                        val httpAgent = System.getProperty("http.agent")
                        // An absent or empty property keeps the default alone; a property X gives
                        // "X; " followed by the default.
                        if (httpAgent != null && httpAgent.isNotEmpty()) {
                            agent = "$httpAgent; $agent"
                            // OkHttp's header() throws for characters not allowed in a header
                            // value, so the builder serves only as a check and a bad http.agent
                            // falls back to the default alone.
                            try {
                                Request.Builder().header("User-Agent", agent)
                            } catch (e: Exception) {
                                agent = defaultUserAgent
                            }
                        }
                        cachedUserAgent = agent
                    }
                }
            }
            return cachedUserAgent
        }
}

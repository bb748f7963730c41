/*
 * Tests one bit of the host app's ApplicationInfo flags on every call, with no caching.
 */
package app.device

import android.content.pm.ApplicationInfo
import com.renrinex.android.asdk.core.ASDKManager

object DebugMode {
    /** True when the host app is debuggable (android:debuggable, FLAG_DEBUGGABLE). */
    @JvmStatic
    fun isDebugMode(): Boolean =
        (ASDKManager.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

package app.device

import android.content.pm.PackageInfo
import com.renrinex.android.asdk.core.ASDKManager

object AppInfo {
    /** The host app's package info; null when the package manager cannot give it. */
    @JvmStatic
    val packageInfo: PackageInfo?
        get() = try {
            val app = ASDKManager.app
            app.packageManager.getPackageInfo(app.packageName, 0)
        } catch (e: Exception) {
            null
        }
}

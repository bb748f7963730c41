/*
 * Changes the window only on API 28 and later, where cutout modes exist; older versions are left
 * untouched.
 */
package util

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * Lets a page's window reach into a display cutout on the short edges, so the layout computed from
 * the display size fits the whole screen.
 */
object WindowHelper {
    @JvmStatic
    fun fit(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = activity.window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Assigning the attributes back is what applies the change; editing the returned
            // object alone does not update the window.
            activity.window.attributes = attributes
        }
    }
}

// Stand-in for the ManLing SDK's log helper (outside code that can't be had).
package com.manling.u8sdk.manlingsdk.util;

import android.util.Log;

public class LogUtil {

    public static void d(String msg) {
        Log.d("ManLingSDK", msg);
    }
}

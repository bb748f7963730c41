// Stand-in for the ManLing v2 plugin factory (outside code that can't be had). Whether the
// AppsFlyer plugin reports role creation itself is the app's manifest meta-data boolean
// "ML_AF_REPORT_CREATE_ROLE" (false when absent).
package com.manling.u8sdk.manlingsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MLV2PluginFactory {

    private static final MLV2PluginFactory instance = new MLV2PluginFactory();

    public static MLV2PluginFactory getInstance() {
        return instance;
    }

    public boolean isAfReportCreateRole(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null && meta.getBoolean("ML_AF_REPORT_CREATE_ROLE");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

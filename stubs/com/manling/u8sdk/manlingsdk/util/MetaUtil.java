// Stand-in for the ManLing SDK's manifest meta-data reader (outside code that can't be had):
// init keeps the app's meta-data bundle.
package com.manling.u8sdk.manlingsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaUtil {

    public static final MetaUtil _instance = new MetaUtil();

    private Bundle metaData;

    public void init(Context context) {
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
        }
    }
}

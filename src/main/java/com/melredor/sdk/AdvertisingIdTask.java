package com.melredor.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Must run off the main thread, where the advertising id lookup is not allowed.
 */
final class AdvertisingIdTask
        implements Runnable
{

    final MLSDK sdk;
    final Context context;

    AdvertisingIdTask(MLSDK mlsdk, Context context1)
    {
        sdk = mlsdk;
        context = context1;
    }

    public final void run()
    {
        String s = "";
        try
        {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // On failure s stays "", so advertisingId is set to an empty string.
            s = info.getId();
        }
        catch (Exception exception)
        {
            Log.e(MLSDK.TAG, (new StringBuilder("error msg:")).append(exception.getMessage()).toString());
        }
        sdk.advertisingId = s;
        if (!TextUtils.isEmpty(s))
            sdk.sharedPreferences.edit().putString("AdVertisingID", s).commit();
        // Marked "true" even when the lookup failed.
        sdk.sharedPreferences.edit().putString("isSupport_AdVertisingID", "true").commit();
        Log.e(MLSDK.TAG, (new StringBuilder("chadId:")).append(s).toString());
        try {
            // Starts only after the id is stored, so InitReportTask sees it.
            InitReportTask initReportTask = new InitReportTask(sdk);
            initReportTask.executeOnExecutor(MLSDK.executor);
        } catch (Exception e) {
            Log.e(MLSDK.TAG,"init fail:"+e.getMessage());
        }
    }
}

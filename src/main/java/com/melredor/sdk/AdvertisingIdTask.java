/*
 * Runnable that looks up the Google Play advertising ID, which blocks, and stores it on the given
 * MLSDK and in its SharedPreferences. Only then does it start an InitReportTask on MLSDK.executor,
 * so the init report always runs after the lookup has finished or failed.
 */
package com.melredor.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

final class AdvertisingIdTask
        implements Runnable
{

    final MLSDK sdk;
    final Context context;

    AdvertisingIdTask(MLSDK mlsdk, Context context)
    {
        sdk = mlsdk;
        this.context = context;
    }

    public final void run()
    {
        String advertisingId = "";
        try
        {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // On failure advertisingId stays "", so sdk.advertisingId is set to an empty string.
            advertisingId = info.getId();
        }
        catch (Exception exception)
        {
            Log.e(MLSDK.TAG, "error msg:" + exception.getMessage());
        }
        sdk.advertisingId = advertisingId;
        // Only a non-empty ID is saved under AdVertisingID, but the support flag on the next line
        // is written as "true" even when the lookup failed.
        if (!TextUtils.isEmpty(advertisingId))
            sdk.sharedPreferences.edit().putString("AdVertisingID", advertisingId).commit();
        sdk.sharedPreferences.edit().putString("isSupport_AdVertisingID", "true").commit();
        Log.e(MLSDK.TAG, "chadId:" + advertisingId);
        try {
            InitReportTask initReportTask = new InitReportTask(sdk);
            initReportTask.executeOnExecutor(MLSDK.executor);
        } catch (Exception e) {
            Log.e(MLSDK.TAG,"init fail:"+e.getMessage());
        }
    }
}

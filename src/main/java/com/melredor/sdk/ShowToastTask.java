package com.melredor.sdk;

import android.widget.Toast;

final class ShowToastTask
        implements Runnable
{

    public final void run()
    {
        // 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(sdk.context, message, 1).show();
    }

    final String message;
    final MLSDK sdk;

    ShowToastTask(MLSDK mlsdk, String s)
    {
        sdk = mlsdk;
        message = s;
    }
}

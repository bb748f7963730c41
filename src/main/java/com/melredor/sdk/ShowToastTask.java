/*
 * Runnable that, when run, shows the given message as a long toast using the MLSDK instance's
 * context.
 */
package com.melredor.sdk;

import android.widget.Toast;

final class ShowToastTask
        implements Runnable
{

    public final void run()
    {
        Toast.makeText(sdk.context, message, Toast.LENGTH_LONG).show();
    }

    final String message;
    final MLSDK sdk;

    ShowToastTask(MLSDK mlsdk, String message)
    {
        sdk = mlsdk;
        this.message = message;
    }
}

/*
 * Runnable that builds and shows an alert from MLSDK's stored title, message and button text;
 * because it cannot be cancelled, its single ExitOnClickListener button is the only way to close
 * it.
 */
package com.melredor.sdk;

import android.app.AlertDialog;

final class ShowAlertDialogTask
        implements Runnable
{

    public final void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MLSDK.getInstance().getContext());
        builder.setTitle(sdk.alertTitle);
        builder.setMessage(sdk.alertMessage);
        builder.setPositiveButton(sdk.alertButtonText, new ExitOnClickListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    final MLSDK sdk;

    ShowAlertDialogTask(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

/*
 * Positive-button handler for ShowAlertDialogTask's alert. It always dismisses the dialog, and
 * when the owning MLSDK's exitOnAlertConfirm is set it also finishes MLSDK's activity and ends the
 * process.
 */
package com.melredor.sdk;

import android.content.DialogInterface;

final class ExitOnClickListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        boolean exitOnConfirm = parent.sdk.exitOnAlertConfirm;
        dialogInterface.dismiss();
        if (exitOnConfirm)
        {
            MLSDK.getInstance().getContext().finish();
            System.exit(0);
        }
    }

    final ShowAlertDialogTask parent;

    ExitOnClickListener(ShowAlertDialogTask showAlertDialogTask)
    {
        parent = showAlertDialogTask;
    }
}

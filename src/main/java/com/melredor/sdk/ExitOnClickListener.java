package com.melredor.sdk;

import android.content.DialogInterface;

final class ExitOnClickListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Read before dismissing. When set, confirming finishes the activity and ends the process.
        boolean flag = parent.sdk.exitOnAlertConfirm;
        dialoginterface.dismiss();
        if (flag)
        {
            MLSDK.getInstance().getContext().finish();
            System.exit(0);
        }
    }

    final ShowAlertDialogTask parent;

    ExitOnClickListener(ShowAlertDialogTask showalertdialogtask)
    {
        parent = showalertdialogtask;
    }
}

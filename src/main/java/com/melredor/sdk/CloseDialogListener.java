/*
 * Dialog button handler that only dismisses the clicked dialog; onClick never reads the stored
 * MLSDK reference.
 */
package com.melredor.sdk;

import android.content.DialogInterface;

final class CloseDialogListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }

    final MLSDK sdk;

    CloseDialogListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

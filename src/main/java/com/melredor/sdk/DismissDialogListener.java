/*
 * Dialog button handler that dismisses the clicked dialog; the stored MLSDK reference is not read
 * by onClick.
 */
package com.melredor.sdk;

import android.content.DialogInterface;

final class DismissDialogListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }

    final MLSDK sdk;

    DismissDialogListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

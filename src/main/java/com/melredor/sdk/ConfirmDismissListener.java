/*
 * Dialog button handler whose onClick just dismisses the dialog; the MLSDK passed to the
 * constructor is kept but not used there.
 */
package com.melredor.sdk;

import android.content.DialogInterface;

final class ConfirmDismissListener
        implements android.content.DialogInterface.OnClickListener
{

    ConfirmDismissListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }

    final MLSDK sdk;
}

/*
 * Dialog button handler whose onClick does nothing; it only keeps a reference to the MLSDK it was
 * built with.
 */
package com.melredor.sdk;

import android.content.DialogInterface;

final class EmptyDialogClickListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialogInterface, int i)
    {
    }

    final MLSDK sdk;

    EmptyDialogClickListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

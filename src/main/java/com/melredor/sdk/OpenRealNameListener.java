/*
 * Dialog button handler that dismisses the dialog and then starts RealNameActivity from the
 * context held by the MLSDK passed to its constructor.
 */
package com.melredor.sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.melredor.RealNameActivity;

final class  OpenRealNameListener
        implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        Intent intent = new Intent(sdk.context, RealNameActivity.class);
        sdk.context.startActivity(intent);
    }

    final MLSDK sdk;

    OpenRealNameListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

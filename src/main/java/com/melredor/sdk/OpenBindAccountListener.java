/*
 * Dialog button handler that dismisses the dialog, then starts SignUpActivity from the MLSDK's
 * context with the extra fromType set to BindUser.
 */
package com.melredor.sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.manling.account.SignUpActivity;

final class OpenBindAccountListener
        implements android.content.DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        Intent intent = new Intent(sdk.context, SignUpActivity.class);
        intent.putExtra("fromType", "BindUser");
        sdk.context.startActivity(intent);
    }

    final MLSDK sdk;

    OpenBindAccountListener(MLSDK mlsdk)
    {
        sdk = mlsdk;
    }
}

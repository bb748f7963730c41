package com.melredor.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards messages to sdk. obj must be non-null because toString is called on it; other codes are
 * ignored.
 */
final class MLSDKMessageHandler extends Handler {

    final MLSDK sdk;

    MLSDKMessageHandler(MLSDK mlsdk) {
        super();
        sdk = mlsdk;
    }

    @Override
    public final void handleMessage(Message message) {
        // 32: show a dialog with the message text, 33: insert a report order
        switch (message.what) {
            case 32:
                sdk.customDialog(message.obj.toString());
                break;
            case 33:
                sdk.insertReportOrder(message.obj.toString());
                break;
        }// end of switch
    }
}

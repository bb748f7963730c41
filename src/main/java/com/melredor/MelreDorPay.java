/*
 * A lazily created singleton. toGetOrder reads the order id from extinfo, queues it to MLSDK's
 * handler as message 33, then starts the ApkPurePay charge. The message is queued before the
 * charge begins, so the order is kept whether or not payment succeeds.
 */
package com.melredor;

import android.app.Activity;

import com.manling.u8sdk.manlingsdk.ApkPurePay;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLSDK;

import java.util.Map;

/**
 * Pays an order placed at the ext server: keeps its order id for reporting (MLSDK message 33) and
 * charges the product through ApkPurePay under that order id.
 */
public class MelreDorPay {

    private static MelreDorPay instance;

    public static MelreDorPay getInstance() {
        if (instance == null) {
            instance = new MelreDorPay();
        }
        return instance;
    }

    public void toGetOrder(Activity activity, MLPayParams params, Map<String, String> extinfo) {
        String orderId = extinfo.get("orderId");
        MLSDK.getInstance().handler.obtainMessage(33, orderId).sendToTarget();
        ApkPurePay.getInstance().pay(activity, orderId, params.getProductId());
    }
}

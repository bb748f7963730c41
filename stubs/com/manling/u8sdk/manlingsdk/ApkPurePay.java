// Stand-in for the ApkPure billing module (outside code that can't be had). Every charge answers
// unpaid (MLSDK result 11) unless a test called setPaid: then that one charge answers paid
// (MLSDK result 10) with the pay result JSON {"data":{"data":"{orderId, productId, amount,
// currency, uid}"}}. Charges are kept in `charges` as {orderId, productId}.
package com.manling.u8sdk.manlingsdk;

import android.app.Activity;
import android.content.Context;

import com.melredor.sdk.MLSDK;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApkPurePay {

    private static ApkPurePay instance;

    public final List<String[]> charges = new CopyOnWriteArrayList<String[]>();
    public String appId;
    public String loginUid;
    private int paidAmount = -1;
    private String paidCurrency;

    public static ApkPurePay getInstance() {
        if (instance == null) {
            instance = new ApkPurePay();
        }
        return instance;
    }

    public void init(Context context, String apkPureAppId) {
        appId = apkPureAppId;
    }

    public void setLoginUid(String uid) {
        loginUid = uid;
    }

    /** For tests only: the next charge is paid, amount in hundredths. */
    public void setPaid(int amount, String currency) {
        paidAmount = amount;
        paidCurrency = currency;
    }

    public void pay(Activity activity, String orderId, String productId) {
        charges.add(new String[]{orderId, productId});
        if (paidAmount < 0) {
            MLSDK.getInstance().onResult(11, "pay unpaid " + orderId);
            return;
        }
        try {
            JSONObject payment = new JSONObject();
            payment.put("orderId", orderId);
            payment.put("productId", productId);
            payment.put("amount", paidAmount);
            payment.put("currency", paidCurrency);
            payment.put("uid", loginUid);
            paidAmount = -1;
            JSONObject data = new JSONObject();
            data.put("data", payment.toString());
            MLSDK.getInstance().onResult(MLSDK.CODE_PAY_SUCCESS, new JSONObject().put("data", data).toString());
        } catch (Exception e) {
            MLSDK.getInstance().onResult(11, e.getMessage());
        }
    }
}

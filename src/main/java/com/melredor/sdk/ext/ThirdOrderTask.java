/*
 * Places an ext order in two stages. doInBackground, on a worker thread, posts a signed request
 * built from the pay params and the cached ext_userId and ext_extInfo. onPostExecute, on the main
 * thread, copies a successful answer's data into the caller's extinfo map and picks the next step.
 * payParams is kept in a field because the second stage needs it.
 */
package com.melredor.sdk.ext;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ManLingSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Places the order at the ext server (url = Ext_URL + /v2/Pay/Order) for the ext user, puts the
 * answer's data (orderId, ...) into extinfo and goes on through ManLingSDK.toChannelPayExt. An
 * answer without an orderId reaches the game as result 11.
 */
public class ThirdOrderTask extends AsyncTask<MLPayParams, Void, String> {

    private final Context context;
    private final String url;
    private final Map<String, String> extinfo;
    private MLPayParams payParams;

    public ThirdOrderTask(Context context, String url, Map<String, String> extinfo) {
        this.context = context;
        this.url = url;
        this.extinfo = extinfo;
    }

    @Override
    protected String doInBackground(MLPayParams... params) {
        payParams = params[0];
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("userId", MLSDK.getInstance().getCache("ext_userId"));
        reqParams.put("productId", payParams.getProductId());
        reqParams.put("cpOrderId", payParams.getOrderID());
        reqParams.put("extension", payParams.getExtension());
        reqParams.put("extInfo", MLSDK.getInstance().getCache("ext_extInfo"));
        Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
        headerParams.put("X-App-Sign", MLHttpUtils.Sign(reqParams, headerParams, MLSDK.getInstance().getAppKey()));
        return MLHttpUtils.sendPost(url, reqParams, headerParams);
    }

    @Override
    protected void onPostExecute(String result) {
        // Stays "network error" only when the body never parsed, such as a null from sendPost; a
        // parsed answer with code 3 and msg "no stock" ends as result 11 with "order fail no
        // stock".
        String msg = "network error";
        try {
            JSONObject rsp = new JSONObject(result);
            msg = rsp.optString("msg");
            if (rsp.optInt("code", -1) == 0) {
                JSONObject data = rsp.getJSONObject("data");
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns numbers and nested objects into text, so every value reaches
                    // extinfo as a String; a key the map already held is overwritten.
                    extinfo.put(key, data.optString(key));
                }
            }
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "order answer:" + result);
        }
        if (extinfo.containsKey("orderId")) {
            // The cast needs the task's context to be an Activity; any other Context throws
            // ClassCastException here, on the main thread.
            ManLingSDK.getInstance().toChannelPayExt((Activity) context, payParams, extinfo);
        } else {
            MLSDK.getInstance().onResult(11, "order fail " + msg);
        }
    }
}

/*
 * doInBackground only builds, signs and posts the request. onPostExecute handles the answer on the
 * main thread, storing the public key, real-name flag and alert text on MLSDK before queuing their
 * UI. resumeWaitingLogin runs last, so a waiting login starts with the new key and flag.
 */
package com.melredor.sdk;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.melredor.sdk.utils.MLHttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The init report to the game server (POST Main_URL + /v2/App/Init). Its answer
 * {"code":0,"data":{"publicKey":..., "notice":..., "alert":{...}, "realName":1}} brings the public
 * key that login() waits for; a login that found no key runs once the key is here. A notice opens
 * the custom dialog, an alert (title, message, button, exit) the SDK's alert, realName 1 asks for
 * real-name verification after login. An error answer or none shows a toast.
 */
final class InitReportTask extends AsyncTask<Void, Void, String> {

    final MLSDK sdk;

    InitReportTask(MLSDK mlsdk) {
        sdk = mlsdk;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("advertisingId", sdk.advertisingId);
        // Sent as cached, or "" when never stored.
        reqParams.put("isSupportAdId", sdk.sharedPreferences.getString("isSupport_AdVertisingID", ""));
        reqParams.put("packageName", sdk.context.getPackageName());
        reqParams.put("model", Build.MODEL);
        reqParams.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
        // Computed from the finished params and headers, so a field put in after this line is not
        // part of the signature.
        headerParams.put("X-App-Sign", MLHttpUtils.Sign(reqParams, headerParams, sdk.getAppKey()));
        return MLHttpUtils.sendPost(sdk.getMainURL() + "/v2/App/Init", reqParams, headerParams);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject data = null;
        // Kept when the answer never parses, such as a null or non-JSON result; a parsed error
        // answer shows its own msg instead.
        String msg = "network error";
        try {
            JSONObject rsp = new JSONObject(result);
            msg = rsp.optString("msg");
            // A missing code counts as -1. getJSONObject throws when data is absent or not an
            // object, and the catch turns that into the failure toast.
            if (rsp.optInt("code", -1) == 0) {
                data = rsp.getJSONObject("data");
            }
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "init answer:" + result);
        }
        if (data == null) {
            sdk.runOnMainThread(new ShowToastTask(sdk, "init fail: " + msg));
            return;
        }
        sdk.setPublicKey(data.optString("publicKey"));
        sdk.realNameRequired = data.optInt("realName") == 1;
        JSONObject alert = data.optJSONObject("alert");
        if (alert != null) {
            sdk.alertTitle = alert.optString("title");
            sdk.alertMessage = alert.optString("message");
            // A missing title or message gives "", a missing button gives "OK", and a missing exit
            // gives false.
            sdk.alertButtonText = alert.optString("button", "OK");
            sdk.exitOnAlertConfirm = alert.optBoolean("exit");
            sdk.runOnMainThread(new ShowAlertDialogTask(sdk));
        }
        String notice = data.optString("notice");
        if (notice.length() > 0) {
            sdk.handler.obtainMessage(32, notice).sendToTarget();
        }
        sdk.resumeWaitingLogin();
    }
}

/*
 * Runs the ext server's init call off the main thread and, back on the main thread, stores the
 * keys the other ext tasks read from MLSDK's cache. doInBackground builds and posts the signed
 * request, and onPostExecute parses the answer. resumeWaitingLogin is reached only after both
 * values are cached, so a failed init never calls it.
 */
package com.melredor.sdk.ext;

import android.os.AsyncTask;
import android.util.Log;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Init at the ext server (Ext_URL + /v2/App/Init): caches its publicKey as ext_publicKey and its
 * extInfo as ext_extInfo; a login that found no key runs once the key is here.
 */
public class ThirdInitTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... voids) {
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("advertisingId", MLSDK.getInstance().advertisingId);
        reqParams.put("packageName", MLSDK.getInstance().getContext().getPackageName());
        Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
        // The sign covers the body and every header except X-App-Sign itself, so it is computed
        // from the map getHeaderParams just returned, with its timestamp, and only then added to
        // it.
        headerParams.put("X-App-Sign", MLHttpUtils.Sign(reqParams, headerParams, MLSDK.getInstance().getAppKey()));
        return MLHttpUtils.sendPost(ThirdGetParamsTool.getExtMainUrl() + "/v2/App/Init", reqParams, headerParams);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject rsp = new JSONObject(result);
            if (rsp.optInt("code", -1) != 0) {
                Log.e(MLSDK.TAG, "ext init fail:" + rsp.optString("msg"));
                return;
            }
            JSONObject data = rsp.getJSONObject("data");
            MLSDK.getInstance().setCache("ext_publicKey", data.optString("publicKey"));
            MLSDK.getInstance().setCache("ext_extInfo", data.optString("extInfo"));
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "ext init fail:" + result);
            return;
        }
        MLSDK.getInstance().resumeWaitingLogin();
    }
}

/*
 * Checks a login at the ext server. Parsing and caching happen in doInBackground, and
 * onPostExecute only chooses the failure or success callback by whether a map came back. A
 * verified map is a copy of the login map with userId and accessToken added or replaced, so the
 * caller's map is left as it was.
 */
package com.melredor.sdk.ext;

import android.os.AsyncTask;
import android.util.Log;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Verifies the sign-in's login map at the ext server (Ext_URL + /v2/User/Verify), caches the
 * answer's userId and refreshToken as ext_userId and ext_refreshToken, and hands the map, with the
 * ext server's userId and accessToken, to the game. A refused login reaches the game as result 5.
 */
public class ThirdVerify extends AsyncTask<HashMap, Void, HashMap> {

    private String failMsg = "network error";

    @Override
    protected HashMap doInBackground(HashMap... maps) {
        HashMap loginMap = maps[0];
        Map<String, String> reqParams = new HashMap<String, String>();
        Iterator it = loginMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // String.valueOf turns a null value into the text "null" and numbers into their
            // decimal form, so every login entry goes into the signed body as a string.
            reqParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
        headerParams.put("X-App-Sign", MLHttpUtils.Sign(reqParams, headerParams, MLSDK.getInstance().getAppKey()));
        String result = MLHttpUtils.sendPost(ThirdGetParamsTool.getExtMainUrl() + "/v2/User/Verify", reqParams, headerParams);
        try {
            JSONObject rsp = new JSONObject(result);
            if (rsp.optInt("code", -1) != 0) {
                // A parsed refusal keeps the server's msg for onPostExecute; a body that never
                // parsed, or an answer without data, keeps "network error".
                failMsg = rsp.optString("msg");
                return null;
            }
            JSONObject data = rsp.getJSONObject("data");
            MLSDK.getInstance().setCache("ext_userId", data.optString("userId"));
            MLSDK.getInstance().setCache("ext_refreshToken", data.optString("refreshToken"));
            HashMap verified = new HashMap(loginMap);
            verified.put("userId", data.optString("userId"));
            verified.put("accessToken", data.optString("accessToken"));
            return verified;
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "ext verify fail:" + result);
            return null;
        }
    }

    @Override
    protected void onPostExecute(HashMap map) {
        if (map == null) {
            MLSDK.getInstance().onResult(5, "login fail " + failMsg);
        } else {
            MLSDK.getInstance().onLoginResult(map);
        }
    }
}

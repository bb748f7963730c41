/*
 * Posts one event's values, plus the cached ext_userId, as a signed request. The task has no
 * onPostExecute, so the answer is dropped and the game gets no result for a submit.
 */
package com.melredor.sdk.ext;

import android.os.AsyncTask;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the game's event data, with the ext user id, to the ext server (Ext_URL +
 * /v2/User/SubmitData).
 */
public class ThirdsubmitTask extends AsyncTask<MLUserExtraData, Void, String> {

    @Override
    protected String doInBackground(MLUserExtraData... data) {
        // Copying first leaves the event's own map unchanged; an event key named "userId" is
        // replaced by the cached value.
        Map<String, String> reqParams = new HashMap<String, String>(data[0].getMapUserExtraData());
        reqParams.put("userId", MLSDK.getInstance().getCache("ext_userId"));
        Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
        headerParams.put("X-App-Sign", MLHttpUtils.Sign(reqParams, headerParams, MLSDK.getInstance().getAppKey()));
        return MLHttpUtils.sendPost(ThirdGetParamsTool.getExtMainUrl() + "/v2/User/SubmitData", reqParams, headerParams);
    }
}

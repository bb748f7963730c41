/*
 * Reads the ext server address from MLSDK's params on every call and caches nothing.
 */
package com.melredor.sdk.ext;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLSDKParams;

/**
 * The ext SDK is on when the game's params carry an "Ext_URL" starting with http: the ext game
 * server, which serves the same /v2 endpoints as the main one.
 */
public class ThirdGetParamsTool {

    public static boolean isContainExtSdk() {
        String url = getExtMainUrl();
        return url != null && url.startsWith("http");
    }

    public static String getExtMainUrl() {
        MLSDKParams params = MLSDK.getInstance().getSDKParams();
        return params == null ? null : params.getString("Ext_URL");
    }
}

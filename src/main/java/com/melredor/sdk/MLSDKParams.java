/*
 * Keeps the game's init settings in its own copy of the given map, so later edits to the caller's
 * map never reach it.
 */
package com.melredor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the game hands to MLSDK.init: string keys such as "Main_URL", "App_ID", "App_Key",
 * "Ext_URL", "google_product_id". An absent key reads as null.
 */
public class MLSDKParams {

    private final Map<String, String> configs;

    public MLSDKParams(Map<String, String> params) {
        configs = new HashMap<String, String>(params);
    }

    /**
     * Tells an absent key apart from one mapped to null, since getString returns null for both.
     */
    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public String getString(String key) {
        return configs.get(key);
    }
}

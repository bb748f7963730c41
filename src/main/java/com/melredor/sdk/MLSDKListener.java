/*
 * Implemented by the game. MLSDK forwards results, login maps and logouts here only when init
 * received a non-null listener.
 */
package com.melredor.sdk;

import java.util.HashMap;

/**
 * The game's listener, handed to MLSDK.init: result codes (1 init success, 4 login success, 5
 * login fail, 10 pay success, 11 pay fail), the login map, and logout.
 */
public interface MLSDKListener {

    void onResult(int code, String msg);

    void onLoginResult(HashMap map);

    void onLogout();
}

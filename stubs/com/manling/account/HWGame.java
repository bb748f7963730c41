// Stand-in for the ManLing sign-in module (outside code that can't be had). Login signs in with a
// plain local account: its id is made once per install and kept in the SharedPreferences file
// "hw_account"; each login gets a fresh access token. It answers a failure only when a test asked
// for one with failNextLogin.
package com.manling.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

public class HWGame {

    /** The sign-in platform handed back as "haiwai" ("guest", "google", ...); "" leaves it out. */
    public static String platform = "";
    /** The Google web client id that init was given. */
    public static String clientId;
    /** The login type of the last logout, null before one. */
    public static String lastLogoutType;
    private static HashMap<String, String> failure;

    /** The next Login answers onFailure with this code and message. */
    public static void failNextLogin(String code, String msg) {
        failure = new HashMap<String, String>();
        failure.put("code", code);
        failure.put("msg", msg);
    }

    /** The further sign-in options (o1..o3) are left null by the caller and unused here. */
    public static void init(Context context, String googleClientId, Object o1, Object o2, Object o3) {
        clientId = googleClientId;
        lastLogoutType = null;
    }

    public static void Login(Activity activity, HWOnLoginListener listener) {
        if (failure != null) {
            HashMap map = failure;
            failure = null;
            listener.onFailure(map);
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("hw_account", Context.MODE_PRIVATE);
        String account = sp.getString("account", null);
        if (account == null) {
            account = "ml" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            sp.edit().putString("account", account).commit();
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userId", account);
        map.put("accessToken", UUID.randomUUID().toString());
        if (platform.length() > 0) {
            map.put("haiwai", platform);
        }
        listener.onSuccess(map);
    }

    public static void logout(Activity activity, String loginType, Object listener) {
        lastLogoutType = loginType;
    }
}

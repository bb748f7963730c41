/*
 * Holds one process-wide state that the package's helper tasks read and write directly: the game
 * activity, cached preferences, the init answer's key, alert and real-name fields, and the login
 * tokens. init must run first, since context, sharedPreferences and handler are set only there,
 * and setCache, runOnMainThread and the dialogs use them. Results flow back through onResult,
 * onLoginResult and onLogout, which update state before calling the listener.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The game's entry: init(activity, params, listener) keeps the game's activity, params and
 * listener, starts the advertising id lookup (which then sends the init report that brings the
 * public key) and initializes ManLingSDK. Every result reaches the game through the listener.
 * The cache is the SharedPreferences file "MLSDK".
 */
public class MLSDK {

    public static final String TAG = "MLSDK";
    /** The result code of a paid order; its message is the pay result JSON. */
    public static final int CODE_PAY_SUCCESS = 10;

    /**
     * Static, so every instance shares it for background work such as the advertising id lookup;
     * threads start as needed and are reused.
     */
    static Executor executor = Executors.newCachedThreadPool();

    private static MLSDK instance;

    Activity context;
    SharedPreferences sharedPreferences;
    /**
     * volatile so a value set on another thread is seen by InitReportTask, which sends it as
     * advertisingId.
     */
    public volatile String advertisingId = "";
    /** Text of the alert that ShowAlertDialogTask shows; confirming it ends the game when exitOnAlertConfirm. */
    String alertTitle;
    String alertMessage;
    String alertButtonText;
    boolean exitOnAlertConfirm;

    /** 32: custom dialog, 33: report order. */
    public Handler handler;
    private MLSDKParams sdkParams;
    private MLSDKListener listener;
    private MLActivityCallbackAdapter activityCallback;
    private volatile String publicKey = "";
    private String uToken;
    private String accessToken;
    /** Set from the init answer: the game requires real-name verification after login. */
    boolean realNameRequired;

    public static MLSDK getInstance() {
        if (instance == null) {
            instance = new MLSDK();
        }
        return instance;
    }

    public void init(Activity activity, MLSDKParams params, MLSDKListener sdkListener) {
        context = activity;
        sdkParams = params;
        listener = sdkListener;
        // Resetting the key and the real-name flag first means nothing from an earlier init answer
        // carries into this run.
        publicKey = "";
        realNameRequired = false;
        sharedPreferences = activity.getSharedPreferences("MLSDK", Context.MODE_PRIVATE);
        // A login left waiting by an earlier run must not start by itself in this one.
        setCache("InitFail", "false");
        // Replaced on every init; InitReportTask and MelreDorPay post messages 32 and 33 to it.
        handler = new MLSDKMessageHandler(this);
        // This listener receives every activity of the app, so each callback compares with context
        // to forward only the game activity's events. activityCallback is read per event, so a
        // later setActivityCallback applies at once.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
            }

            public void onActivityStarted(Activity a) {
                if (a == context && activityCallback != null) activityCallback.onStart();
            }

            public void onActivityResumed(Activity a) {
                if (a == context && activityCallback != null) activityCallback.onResume();
            }

            public void onActivityPaused(Activity a) {
                if (a == context && activityCallback != null) activityCallback.onPause();
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
                if (a == context && activityCallback != null) activityCallback.onDestroy();
            }
        });
        executor.execute(new AdvertisingIdTask(this, activity));
        // Started right after the lookup is queued, without waiting for it or for the public key.
        ManLingSDK.getInstance().initSDK(activity, params);
    }

    public void setActivityCallback(MLActivityCallbackAdapter callback) {
        activityCallback = callback;
    }

    public void setCache(String key, String value) {
        // commit writes synchronously and blocks the caller until the value is stored, so a flag
        // set here holds before the next step runs.
        sharedPreferences.edit().putString(key, value).commit();
    }

    /** "" when the key was never set. */
    public String getCache(String key) {
        return sharedPreferences.getString(key, "");
    }

    /** Runs the login that login() left waiting for the public key ("InitFail" in the cache), once. */
    public void resumeWaitingLogin() {
        // Only the exact text "true" counts. The flag is cleared before login starts, so a second
        // call does nothing.
        if ("true".equals(getCache("InitFail"))) {
            setCache("InitFail", "false");
            ManLingSDK.getInstance().login();
        }
    }

    public Activity getContext() {
        return context;
    }

    public MLSDKParams getSDKParams() {
        return sdkParams;
    }

    public String getMainURL() {
        // Gives null before init; afterwards, the Main_URL value of the params.
        return sdkParams == null ? null : sdkParams.getString("Main_URL");
    }

    public String getAppKey() {
        return sdkParams == null ? null : sdkParams.getString("App_Key");
    }

    /** The public key from the init answer; "" until it arrives. */
    public String getPublicKey() {
        return publicKey;
    }

    void setPublicKey(String key) {
        publicKey = key;
    }

    /** The logged-in user's id and access token, from the login map. */
    public String getUToken() {
        return uToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void runOnMainThread(Runnable runnable) {
        context.runOnUiThread(runnable);
    }

    public void onResult(int code, String msg) {
        Log.d(TAG, "onResult " + code + ":" + msg);
        // A pay success goes first to ManLingSDK's handler as PAY_FINISH with the same message,
        // then to the listener; other codes go only to the listener.
        if (code == CODE_PAY_SUCCESS) {
            ManLingSDK.getInstance().mhandler.obtainMessage(ManLingSDK.PAY_FINISH, msg).sendToTarget();
        }
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    /**
     * Keeps the user's id and token, then prompts a guest ("haiwai" = "guest") to bind an account,
     * or asks for real-name verification when the init answer required it, and hands the map on.
     */
    public void onLoginResult(HashMap map) {
        // A missing id or token leaves the field null. Other values are stored through toString,
        // so userId 42 gives "42".
        uToken = map.get("userId") == null ? null : map.get("userId").toString();
        accessToken = map.get("accessToken") == null ? null : map.get("accessToken").toString();
        // The guest prompt wins: a guest never sees the real-name prompt in the same login.
        // Dialogs are shown without waiting, so the listener hears of the login while one is still
        // open.
        if ("guest".equals(map.get("haiwai"))) {
            new AlertDialog.Builder(context).setMessage("Bind your guest account to keep your progress.")
                    .setPositiveButton("Bind", new OpenBindAccountListener(this))
                    .setNegativeButton("Later", new DismissDialogListener(this)).show();
        } else if (realNameRequired) {
            new AlertDialog.Builder(context).setMessage("Please complete real-name verification.")
                    .setPositiveButton("Verify", new OpenRealNameListener(this))
                    .setNegativeButton("Close", new CloseDialogListener(this)).show();
        }
        if (listener != null) {
            listener.onLoginResult(map);
        }
    }

    public void onLogout() {
        // Cleared before the listener runs, so the listener already sees null tokens.
        uToken = null;
        accessToken = null;
        if (listener != null) {
            listener.onLogout();
        }
    }

    /** Message 32: a notice from the game server. */
    void customDialog(String msg) {
        new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton("OK", new ConfirmDismissListener(this))
                .setNegativeButton("Cancel", new EmptyDialogClickListener(this)).show();
    }

    /** Message 33: keeps a placed order's id in the cache list "report_orders" (comma-separated). */
    void insertReportOrder(String orderId) {
        String orders = getCache("report_orders");
        // Appends in call order with no duplicate check: "A" on an empty list gives "A", then "B"
        // gives "A,B".
        setCache("report_orders", orders.length() == 0 ? orderId : orders + "," + orderId);
    }
}

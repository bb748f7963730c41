/*
 * Singleton that connects a login, payment and event-reporting backend to the MLSDK facade.
 * initSDK(Activity, MLSDKParams) must run first: it reads ids from the params, keeps the activity
 * and preferences, initialises HWGame, MetaUtil and ApkPurePay, and reports result 1. login() then
 * drives HWGame and moves state to StateLogined. pay() and submitExtraData() hand work to Third*
 * tasks on the shared executor when ThirdGetParamsTool reports an extension SDK; otherwise they
 * call ApkPurePay, AppsFlyer, Adjust and Firebase Messaging directly.
 */
package com.melredor.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.manling.account.HWGame;
import com.manling.account.HWOnLoginListener;
import com.manling.u8sdk.manlingsdk.ApkPurePay;
import com.manling.u8sdk.manlingsdk.util.LogUtil;
import com.manling.u8sdk.manlingsdk.util.MLV2PluginFactory;
import com.manling.u8sdk.manlingsdk.util.MetaUtil;
import com.melredor.MelreDorPay;
import com.melredor.sdk.ext.ThirdGetParamsTool;
import com.melredor.sdk.ext.ThirdInitTask;
import com.melredor.sdk.ext.ThirdOrderTask;
import com.melredor.sdk.ext.ThirdVerify;
import com.melredor.sdk.ext.ThirdsubmitTask;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ManLingSDK {
    private static ManLingSDK instance = null;
    private MLPayParams mlPayParams;
    private Activity context;
    private static final String TAG = "ManlingGameSDK";
    /**
     * Static, and assigned only in initSDK to the AccountMsg file; loginResponse writes through
     * it, so initSDK has to run first.
     */
    private static SharedPreferences preferences;
    /**
     * Set on login success from the "haiwai" map entry, or to "manling"; logout calls
     * HWGame.logout only while this is non-null.
     */
    private String mLoginType = null;
    private String userId;
    private String appToken = null;
    private String reg_token = "";

    /**
     * Filled by initSDK from comma-separated id strings; the sub-product list below is filled the
     * same way.
     */
    private List<String> skuListProduct = new ArrayList();
    private List<String> skuSubListProduct = new ArrayList();

    /**
     * Message code that mhandler routes to dealPayResult; msg.obj must then be the JSON pay result
     * string.
     */
    static final int PAY_FINISH = 100102;
    private String apkPure_AppId;
    private String fcmToken = "";

    private String updataTokenUrl = "/v2/User/updateDeviceToken";
    private boolean isSandBox = false;
    private static final String REMOTE_CONFIG_PREDICT_KEY = "prediction_spend";
    private int requestCode = 100999;
    private String googleClientId;

    private String mProductIdStr = null;
    private String mSubProductIdStr = null;

    private List<OrderFind> list = new ArrayList<OrderFind>();

    /**
     * Starts up to 8 core threads; only once 100 tasks are queued does it add threads up to 10,
     * and extra idle threads end after 3 seconds. Beyond that, a submission is rejected, and in
     * pay() that rejection becomes result 11.
     */
    Executor executor = new ThreadPoolExecutor(8,
            10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue(100));
    /**
     * The no-argument Handler binds to the looper of the thread that creates this singleton; only
     * PAY_FINISH is handled and every other code is ignored.
     */
    Handler mhandler = new Handler () {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PAY_FINISH:
                    dealPayResult(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

     /**
      * Order matters, because login compares ordinals: only StateLogined, the last value, makes
      * login return early.
      */
     enum SDKState {
        StateDefault,
        StateIniting,
        StateInited,
        StateLogin,
        StateLogined
    }

    ;
    private SDKState state;

    private ManLingSDK() {
        state = SDKState.StateDefault;
    }

    public static ManLingSDK getInstance() {
        if (instance == null) {
            instance = new ManLingSDK();
        }
        return instance;
    }

    /**
     * Reg_AppToken and both product id keys are read every time, while google_web_client_id and
     * apkPure_AppId keep their previous value (null at first) when absent.
     */
    private void parseSDKParams(MLSDKParams params) {
        reg_token = params.getString("Reg_AppToken");

        if (params.contains("google_web_client_id")) {
            googleClientId = params.getString("google_web_client_id");
            Log.d(TAG, "googleClientId:" + googleClientId);
        }


        mProductIdStr = params.getString("google_product_id");
        mSubProductIdStr = params.getString("google_subproduct_id");
        if (params.contains("apkPure_AppId")) {
            apkPure_AppId = params.getString("apkPure_AppId");
        }

        Log.d(TAG, "reg_token:" + reg_token);
    }

    public void initSDK(Activity activity, MLSDKParams params) {
        parseSDKParams(params);
        initSDK(activity);
    }

    public String getAppToken(MLSDKParams params){
        if (params == null){
            Log.e(TAG, "MLSDKParams is null! ");
            return "";
        }
        appToken = params.getString("adJust_app_token");
        Log.e(TAG, "adJust_app_token = "+appToken);
        return appToken;
    }


    /**
     * Extension init is started asynchronously and not waited for, so state becomes StateInited
     * and onResult(1) fires before ThirdInitTask completes.
     */
    private void initSDK(final Activity act) {
        context = act;
        preferences = context.getSharedPreferences("AccountMsg", Context.MODE_PRIVATE);
        //初始化扩展
        MLSDK.getInstance().setCache("ext_publicKey", "");
        MLSDK.getInstance().setCache("ext_extInfo", "");

        if (ThirdGetParamsTool.isContainExtSdk()) {
            try {
                ThirdInitTask thirdInitTask = new ThirdInitTask();
                thirdInitTask.executeOnExecutor(executor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MLSDK.getInstance().setActivityCallback(new MLActivityCallbackAdapter() {
            @Override
            public void onPause() {
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            public void onResume() {
                super.onResume();
                Log.d(TAG, "onResume===========");
            }

            public void onDestroy() {
                super.onDestroy();
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        });

        initFirebaseRemote();

        // For example, "p1,p2" adds [p1, p2]; a null or empty string adds nothing.
        if (!TextUtils.isEmpty(mProductIdStr)){
            String [] strs = mProductIdStr.split(",");
            skuListProduct.addAll(Arrays.asList(strs));
        }
        if (!TextUtils.isEmpty(mSubProductIdStr)){
            String [] strs = mSubProductIdStr.split(",");
            skuSubListProduct.addAll(Arrays.asList(strs));
        }

        HWGame.init(context, googleClientId, null,null,null);
        MetaUtil._instance.init(MLSDK.getInstance().getContext());
        ApkPurePay.getInstance().init(context,apkPure_AppId);

        //adtrack first report
        if (!"true".equals(MLSDK.getInstance().getCache("Adjust_first_report"))) {
            MLSDK.getInstance().setCache("Adjust_first_report", "true");
        }

        state = SDKState.StateInited;
        MLSDK.getInstance().onResult(1, "init success");

    }

    /**
     * A pending resetInit flag re-runs initSDK with the stored activity first. With no public key
     * it sets InitFail and returns with state unchanged. Once StateLogined is reached, further
     * calls do nothing until logout resets state.
     */
    public void login() {
    /*-----如果正在初始化，则重新初始化-----*/
        String resetInit = MLSDK.getInstance().getCache("resetInit");
        if (resetInit != null && resetInit.equals("true")) {
            MLSDK.getInstance().setCache("resetInit", "false");
            Log.d(TAG, "ht 初始化失败,下次等自动初始化");
            initSDK(context);
        }
        if (getPublicKey() == null || getPublicKey().length() == 0) {
            MLSDK.getInstance().setCache("InitFail", "true");
            Log.d(TAG, "ht 正在初始化，稍后自动执行登录");
            return;
        }
        if (state.ordinal() >= SDKState.StateLogined.ordinal()) {
            return;
        }
        state = SDKState.StateLogin;
        HWGame.Login(context, new HWOnLoginListener() {
            // Result 4 is reported before the map is handled: with an extension SDK, ThirdVerify
            // checks it on the executor; otherwise it goes straight to MLSDK.onLoginResult.
            public void onSuccess(HashMap map) {
                state = SDKState.StateLogined;
                // A missing or empty haiwai value gives the login type "manling", which logout
                // later passes to HWGame.logout.
                if (map.get("haiwai") != null && !"".equals(map.get("haiwai"))) {
                    mLoginType = map.get("haiwai").toString();
                    Log.d(TAG, mLoginType);
                } else {
                    mLoginType = "manling";
                }


                MLSDK.getInstance().onResult(4, "login success");

                if (ThirdGetParamsTool.isContainExtSdk()) {
                    ThirdVerify thirdVerify = new ThirdVerify();
                    thirdVerify.executeOnExecutor(executor, map);
                } else {
                    MLSDK.getInstance().onLoginResult(map);
                }
            }

            @Override
            public void onFailure(HashMap map) {
                // Only code "-1" is reported, as result 5; other codes are just logged, and state
                // stays StateLogin, so login can be retried.
                if (map != null && map.get("code") != null) {
                    Log.d(TAG, "sdk:" + map.get("code"));
                    if ("-1".equals(map.get("code"))) {
                        MLSDK.getInstance().onResult(5, "login fail " + map.get("msg"));
                        Log.d(TAG, "sdk:" + map.get("msg"));
                    }
                }
            }

            public void onPaySuccess() {
            }
        });
    }

    /**
     * Keeps userId for ApkPurePay, seeds Firebase_ReportDays with "0" once, and saves
     * refreshToken. A malformed string throws at the first parse and changes nothing, while
     * missing keys give optInt 0 and optString "".
     */
    public void loginResponse(String jsonString) {
        try {
            JSONObject sysjsonObject = new JSONObject(jsonString);
            int regFlag = sysjsonObject.optInt("regFlag");
            String refreshToken = sysjsonObject.optString("refreshToken");
            userId = sysjsonObject.optString("userId");
            ApkPurePay.getInstance().setLoginUid(userId);

            if (TextUtils.isEmpty(MLSDK.getInstance().getCache("Firebase_ReportDays"))) {
                MLSDK.getInstance().setCache("Firebase_ReportDays", "0");
            }

            // If initSDK never ran, preferences is null and the resulting exception lands in the
            // catch below.
            preferences.edit().putString("refreshToken", refreshToken).commit();
            Log.e("TAG", "regFlag:" + regFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the access token and fcmToken to the main URL plus updataTokenUrl on a new thread; the
     * form params are signed with the app key, and the response is only logged.
     */
    private void reportFcmToken(final String accessToken) {
        if (fcmToken == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String reqUrl = MLSDK.getInstance().getMainURL() + updataTokenUrl;
                Map<String, String> reqParams = new HashMap<>();
                reqParams.put("accessToken", accessToken);
                reqParams.put("fcmToken", fcmToken);

                // The header map is signed together with the form params, and X-App-Sign is added
                // only after signing, so it is not part of its own input.
                Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
                String appSign = MLHttpUtils.Sign(reqParams, headerParams, MLSDK.getInstance().getAppKey());
                headerParams.put("X-App-Sign", appSign);
                String result = MLHttpUtils.sendPost(reqUrl, reqParams, headerParams);
                LogUtil.d("updateDeviceToken:" + result);
            }
        }).start();
    }

    /**
     * Routes a game event by its eventName. With an extension SDK the whole data also goes to
     * ThirdsubmitTask. createRole and enterGame request notification permission, and enterGame
     * also reports the FCM token and stores ext_refreshToken. upgrade logs af_level_achieved, and
     * the second chain covers AppsFlyer, rating, topics and Adjust. Any exception is swallowed.
     */
    public void submitExtraData(MLUserExtraData data) {
        try {
            Log.d(TAG, "data :" + data.getMapUserExtraData());
            if (data == null || data.getMapUserExtraData() == null) {
                Log.e(TAG, "submitExtraData data is null or eventParams is null");
                return;
            }
            if (ThirdGetParamsTool.isContainExtSdk()) {
                try {
                    ThirdsubmitTask thirdsubmitTask = new ThirdsubmitTask();
                    thirdsubmitTask.executeOnExecutor(executor, data);
                } catch (Exception e) {
                    Log.e(TAG, "submitExtraData fail:" + e.getMessage());
                }
            }

            Map<String, String> params = data.getMapUserExtraData();
            String event = params.get("eventName");
            if (event == null) {
                return;
            }
            // When true, an AppsFlyer event whose logEvent is create_role is dropped below.
            boolean afReportCreateRole = MLV2PluginFactory.getInstance().isAfReportCreateRole(MLSDK.getInstance().getContext());
            if(event.equals("createRole") || event.equals("enterGame")){
                //检查通知权限
                requsetNotifitionsPermission();
                if(event.equals("enterGame")){
                    //report deviceToken
                    reportFcmToken(MLSDK.getInstance().getAccessToken());
                    String refreshToken = MLSDK.getInstance().getCache("ext_refreshToken");
                    if (!TextUtils.isEmpty(refreshToken) && ThirdGetParamsTool.isContainExtSdk()) {
                        // Written to the same AccountMsg file that initSDK opened, and mirrored
                        // into the auto_refreshToken cache.
                        SharedPreferences.Editor editor = MLSDK.getInstance().getContext().
                                getSharedPreferences("AccountMsg", Context.MODE_PRIVATE).edit();
                        editor.putString("refreshToken", refreshToken).commit();
                        MLSDK.getInstance().setCache("auto_refreshToken", refreshToken);
                    }
                }
            } else if (event.equals("upgrade")) {
                HashMap<String, Object> eventValues = new HashMap<String, Object>();
                // roleLevel must be an integer string; a missing or non-numeric value throws, and
                // the outer catch drops the event.
                int level = Integer.parseInt(params.get("roleLevel"));
                eventValues.put("af_level", level);
                Log.d(TAG, "af_level:" + level);
                AppsFlyerLib.getInstance().logEvent(MLSDK.getInstance().getContext(), "af_level_achieved", eventValues);
            }

            // Every entry except eventName and logEvent becomes a value, e.g.
            // {eventName=AppsFlyer, logEvent=buy, sku=x} logs buy with {sku=x}; an empty logEvent
            // sends nothing.
            if (event.equalsIgnoreCase("AppsFlyer")) {
                String logEvent = params.get("logEvent");
                if (afReportCreateRole) {
                    if ("create_role".equals(logEvent)) {
                        return;
                    }
                }
                HashMap<String, Object> eventValues = new HashMap<String, Object>();
                if (logEvent != null && logEvent.length() > 0) {
                    Iterator it = params.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        String val = (String) entry.getValue();
                        if (key.equals("eventName") || key.equals("logEvent")) {
                            continue;
                        }
                        eventValues.put(key, val);
                    }
                    AppsFlyerLib.getInstance().logEvent(MLSDK.getInstance().getContext(), logEvent, eventValues);
                }
            } else if (event.equalsIgnoreCase("googleFiveStar") || event.equalsIgnoreCase("score")) {
                MLSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = MLSDK.getInstance().getContext();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no store app: " + e.getMessage());
                        }
                    }
                });
            } else if (event.equals("subscribeToTopic")){
                String topic = params.get("topic");
                subscribeToTopic(topic);
            }else if (event.equals("unsubscribeFromTopic")){
                String topic = params.get("topic");
                unsubscribeFromTopic(topic);
            }
            else if (event.equalsIgnoreCase("adJust")) {
                // eventToken takes priority over logEvent. revenue and af_price are parsed as
                // doubles, and a non-number aborts through the outer catch. revenue becomes the
                // event revenue in params' currency; other keys become callback parameters, so
                // af_price "2" is sent as "2.0".
                String logEvent = params.get("eventToken");
                if (StringUtils.isNullorEmpty(logEvent)){
                    logEvent = params.get("logEvent");
                }
                HashMap<String, Object> eventValues = new HashMap<String, Object>();
                if (logEvent != null && logEvent.length() > 0) {
                    Iterator it = params.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        if (key.equals("eventName") || key.equals("logEvent") || key.equals("eventToken")) {
                            continue;
                        }
                        String val = (String) entry.getValue();
                        if (key.equals("revenue") || key.equals("af_price")) {
                            eventValues.put(key, Double.parseDouble(val));
                        } else {
                            eventValues.put(key, val);
                        }
                    }
                    AdjustEvent adjustEvent = new AdjustEvent(logEvent);
                    for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
                        if (entry.getKey().equals("revenue")) {
                            adjustEvent.setRevenue((Double) entry.getValue(), params.get("currency"));
                        } else {
                            adjustEvent.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    Adjust.trackEvent(adjustEvent);
                }
            }
        } catch (Exception e) {
            // failures while reporting events are ignored
        }
    }

    /**
     * With an extension SDK, ThirdOrderTask creates the order at the extension URL plus
     * /v2/Pay/Order using the cached ext_userId; otherwise channelPay runs. Any exception is
     * reported as result 11 with its message.
     */
    public void pay(MLPayParams params) {
        try {
            if (ThirdGetParamsTool.isContainExtSdk()) {

                HashMap<String, String> extinfoMap = new HashMap<String, String>();
                userId =  MLSDK.getInstance().getCache("ext_userId");
                String submitUrl = ThirdGetParamsTool.getExtMainUrl() + "/v2/Pay/Order";

                ThirdOrderTask thirdOrderTask = new ThirdOrderTask(MLSDK.getInstance().getContext(), submitUrl, extinfoMap);
                thirdOrderTask.executeOnExecutor(executor, params);

            } else {
                channelPay(params);
            }
        } catch (Exception e) {
            MLSDK.getInstance().onResult(11, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Keeps the params and pays through ApkPurePay with the order id and the product id chosen
     * below, using the activity stored by initSDK.
     */
    public void channelPay(MLPayParams payParams) {
            mlPayParams = payParams;

            reportPayLog(payParams);

            String productId;
            try {
                String json = payParams.getExtension();
                JSONObject jsonObject = new JSONObject(json == null ? "" : json);

                // Takes productId from the extension JSON. If there is none, or it cannot be parsed
                // or lacks the key, the params' own product id is used.
                productId = jsonObject.getString("productId");
            }catch (JSONException e){
                e.printStackTrace();
                productId = payParams.getProductId();
            }

            ApkPurePay.getInstance().pay(context,payParams.getOrderID(),productId);
    }

    private void reportPayLog(MLPayParams payParams) {
    }

    public  void toChannelPayExt(Activity context2, MLPayParams params,Map<String, String> extinfo){
        MelreDorPay.getInstance().toGetOrder(context2, params, extinfo);
    }

    /**
     * State always returns to StateInited so login can run again, but HWGame logout and
     * MLSDK.onLogout happen only after a successful login has set mLoginType.
     */
    public void logout() {
        state = SDKState.StateInited;
        if (mLoginType != null) {
            HWGame.logout(context, mLoginType, null);
             MLSDK.getInstance().onLogout();
        }
    }

    /**
     * Expects {"data":{"data":"..."}} where the inner value is itself a JSON string. Its amount is
     * divided by 100 and rounded to two decimals, e.g. 1999 becomes 19.99, and is logged as
     * af_purchase with the currency; a missing amount gives 0.0.
     */
    private void dealPayResult(String pay_result) {

        try {
            JSONObject reObject = new JSONObject(pay_result);
            JSONObject dataObject = reObject.getJSONObject("data");
            String jStr = dataObject.getString("data");
            JSONObject reJson = new JSONObject(jStr);
            Map<String, Object> eventValues = new HashMap<>();
            double money = reJson.optInt("amount") / 100.0;
            // fixed locale so the decimal separator is always '.' for parseDouble
            String amoutstr = String.format(Locale.US, "%.2f", money);
            double amount = Double.parseDouble(amoutstr);
            eventValues.put("af_revenue", amount);
            eventValues.put("af_currency", reJson.optString("currency"));
            Log.d(TAG, "money:" + reJson.optInt("amount"));
            AppsFlyerLib.getInstance().logEvent(MLSDK.getInstance().getContext(), "af_purchase", eventValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initFirebaseRemote() {

    }

    /**
     * Asks only on API level TIRAMISU or later and only while not granted; the answer comes back
     * to the activity's onRequestPermissionsResult with requestCode.
     */
    private void requsetNotifitionsPermission(){
        Activity activity = MLSDK.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }

    private void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public void subscribeToTopic(String topicName) {
        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
    }

    /**
     * Resolves the application label resource; any failure, including a labelRes of 0 when the
     * label is not a resource, returns "".
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses MLSDK's key unless the SDK params hold an Ext_URL starting with "http", in which case
     * the cached ext_publicKey is returned; login treats null or empty as not initialised.
     */
    public static String getPublicKey() {
        String publicKey = MLSDK.getInstance().getPublicKey();

        if (MLSDK.getInstance().getSDKParams() != null && MLSDK.getInstance().getSDKParams().contains("Ext_URL") &&
                MLSDK.getInstance().getSDKParams().getString("Ext_URL").startsWith("http")) {
            publicKey = MLSDK.getInstance().getCache("ext_publicKey");
        }
        return publicKey;
    }
}

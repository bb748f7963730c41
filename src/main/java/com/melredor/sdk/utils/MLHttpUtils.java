/*
 * Signs and sends the form POSTs the ext tasks make, on whatever thread calls it. Sign covers the
 * header map as well as the body, so the X-Timestamp that is signed must be the one sent. Callers
 * take one map from getHeaderParams, sign with it, add X-App-Sign to that same map and pass it
 * unchanged to sendPost.
 */
package com.melredor.sdk.utils;

import android.util.Log;

import com.melredor.sdk.MLSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signed form posts to the game server. The signature is the MD5 (lower-case hex) of every body
 * and header entry, sorted by key, joined as "k=v&k=v", followed by "&key=" and the app key.
 */
public class MLHttpUtils {

    /**
     * The headers every request carries; the caller adds X-App-Sign after signing.
     */
    public static Map<String, String> getHeaderParams() {
        // A fresh map each call, so adding X-App-Sign touches no other request; a missing App_ID
        // or advertisingId is stored as an empty string and still signs as "X-App-Id=".
        Map<String, String> headers = new HashMap<String, String>();
        String appId = MLSDK.getInstance().getSDKParams() == null ? null
                : MLSDK.getInstance().getSDKParams().getString("App_ID");
        headers.put("X-App-Id", appId == null ? "" : appId);
        // Whole seconds, so 12345678 ms becomes "12345".
        headers.put("X-Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String adId = MLSDK.getInstance().advertisingId;
        headers.put("X-Device-Id", adId == null ? "" : adId);
        return headers;
    }

    public static String Sign(Map<String, String> params, Map<String, String> headerParams, String appKey) {
        // String order puts uppercase header names such as X-App-Id before lowercase body keys; a
        // body key equal to a header name is overwritten by the header's value, which is added
        // last.
        TreeMap<String, String> all = new TreeMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        if (headerParams != null) {
            all.putAll(headerParams);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: body {b=2, a=1} with header {X-T=9} gives "X-T=9&a=1&b=2&key=" followed by
            // the app key; null values sign as empty.
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        sb.append("&key=").append(appKey == null ? "" : appKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from printing sign-extended, so each of
                // the 16 digest bytes gives two digits and the sign is 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "sign fail:" + e.getMessage());
            return "";
        }
    }

    /**
     * Posts params as form data with the given headers. Returns the response body, or null when
     * the request fails or the server answers other than 200.
     */
    public static String sendPost(String url, Map<String, String> params, Map<String, String> headerParams) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Encoded as UTF-8 form data, so "a b&c" becomes "a+b%26c"; Sign works on the
                    // raw values, not on these encoded forms.
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headerParams != null) {
                for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The 10-second limits bound connecting and each read; a timeout, a refused connection
            // or a bad URL throws here and ends in the null return below.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                Log.e(MLSDK.TAG, "post " + url + " http " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            in.close();
            // The body is buffered whole, then decoded as UTF-8 whatever charset the server
            // declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e(MLSDK.TAG, "post " + url + " fail:" + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

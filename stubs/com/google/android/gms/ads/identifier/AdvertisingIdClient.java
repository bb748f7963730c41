// Stand-in for Google Play services' advertising id client (ad service: outside code that cannot be
// had). There is no ad service here: the id is a random UUID made on first use and kept in the
// app's SharedPreferences file "ads_identifier", so it stays the same for the install.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String STORE = "ads_identifier";
    private static final String KEY = "advertising_id";

    /**
     * Never throws and works on the main thread, unlike Play services, which throws there or
     * without the service.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String id = store.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString(KEY, id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

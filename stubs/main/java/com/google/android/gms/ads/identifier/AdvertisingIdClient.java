// Stand-in for Play services' advertising-id client (play-services-ads-identifier): the served
// library asks the Play services app, which this device does not have. Like Play services, it keeps
// one random id for the device, made on first use, and answers it.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    /** The real client blocks on the Play services call, so callers run it in the background. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences store = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = store.getString("adid_key", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.edit().putString("adid_key", id).commit();
            }
            return new Info(id);
        }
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

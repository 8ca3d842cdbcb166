package com.dallero.sdk.a.b;

import android.content.Context;
import android.util.Log;

import com.dallero.sdk.b.f;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ad's reports to the ad server.
 */
public class e {
    private static final OkHttpClient client = new OkHttpClient();

    /** Reports the interrupted view of ad {@code id} (its media, placement) to the ad's report URL, off the main thread. */
    public static void a(final Context context, String id, String media, String report, String placement) {
        FormBody body = new FormBody.Builder().add("event", "interrupted").add("ad", id).add("media", media)
                .add("placement", placement).add("package", context.getPackageName()).build();
        client.newCall(new Request.Builder().url(report).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                f.a(context, ex);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i("DALLERO", "interrupted ad reported: " + response.code());
                response.close();
            }
        });
    }
}

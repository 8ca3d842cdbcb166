package selmevex.deema.sdk.network;

import selmevex.deema.sdk.utils.listeners.onDeemaResponse;
import selmevex.deema.sdk.utils.tools.VastLog;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP calls through OkHttp.
 */
public class HttpTools {

    private static final String TAG = "DeemaSDKLog:HttpTools";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the URL on OkHttp's own thread and hands the JSON reply to onSuccess, or the error
     * text (no connection, an HTTP error, a reply that is no JSON object) to onError.
     */
    public static void httpGetURLDeemaByOkhttp(String url, final onDeemaResponse response) {
        VastLog.d(TAG, "GET " + url);
        try {
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    response.onError(e.toString());
                }

                @Override
                public void onResponse(Call call, Response reply) {
                    String body;
                    try {
                        body = reply.body().string();
                    } catch (IOException e) {
                        response.onError(e.toString());
                        return;
                    } finally {
                        reply.close();
                    }
                    if (!reply.isSuccessful()) {
                        response.onError("HTTP " + reply.code() + " " + body);
                        return;
                    }
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        response.onError(e.getMessage());
                        return;
                    }
                    response.onSuccess(json);
                }
            });
        } catch (IllegalArgumentException e) {
            // a URL OkHttp can't parse
            response.onError(e.getMessage());
        }
    }

    /**
     * The body of a GET as a stream (the caller closes it), or null when the server answers with
     * an error. Runs on the caller's thread.
     */
    public static InputStream getHttpConnectionByOkhttp(String url) throws IOException {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        Response reply = client.newCall(request).execute();
        if (reply.isSuccessful()) return reply.body().byteStream();
        VastLog.e(TAG, "HTTP " + reply.code() + " for " + url);
        reply.close();
        return null;
    }
}

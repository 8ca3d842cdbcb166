package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.os.AsyncTask;

import selmevex.deema.sdk.network.NetworkTools;
import selmevex.deema.sdk.utils.listeners.AsyncResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.content.ContentValues.TAG;

/**
 * Last step of the public-IP lookup chain, reached when GetIpAddressAmazon yields null. It uses
 * 5000 ms timeouts and hands whatever it obtains, null included, to the delegate.
 */
public class getIpAddressByMyIp extends AsyncTask<Void, Void, String>
{
    private WeakReference<Context> contextRef;
    private AsyncResponse delegate = null;

    public getIpAddressByMyIp(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Returns null when offline, on a non-200 reply, or on any exception.
     */
    @Override
    protected String doInBackground(Void... voids)
    {
        if (!NetworkTools.connectedToInternet(contextRef.get()))
        {
            VastLog.w(TAG, "No Internet Connection");
            return null;
        }
        try
        {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();
            Request requestAPI = new Request.Builder().url(System.getProperty("deema.ip", "https://api.my-ip.io/ip")).build();
            Response responseEx = client.newCall(requestAPI).execute();
            try
            {
                if (responseEx.code() == 200) return responseEx.body().string().trim();
            } finally
            {
                responseEx.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String ip)
    {
        super.onPostExecute(ip);
        delegate.getPublicId(ip);
    }

    public void setDelegate(AsyncResponse delegate)
    {
        this.delegate = delegate;
    }
}

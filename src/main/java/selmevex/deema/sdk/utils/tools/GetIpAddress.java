/*
 * Looks up the device's public IP address in the background by fetching a plain-text HTTP reply
 * and handing the text to an AsyncResponse. doInBackground checks connectivity, then runs the
 * request on its own thread and waits for it. onPostExecute runs on the UI thread and either gives
 * a non-null result to the delegate or starts GetIpAddressAmazon with the same delegate.
 * setDelegate must be called before execution, because onPostExecute calls the delegate without a
 * null check.
 */
package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import selmevex.deema.sdk.network.NetworkTools;
import selmevex.deema.sdk.utils.listeners.AsyncResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.content.ContentValues.TAG;

/**
 * First step of the public-IP lookup chain. This service is tried with 400 ms timeouts, then
 * GetIpAddressAmazon, then GetIpAddressByIpConfig, and the delegate receives the first non-null
 * result.
 */
public class GetIpAddress extends AsyncTask<Void, Void, String>
{
    /**
     * Held weakly so a pending lookup does not keep an Activity alive; it is also passed to the
     * next step of the chain.
     */
    private WeakReference<Context> contextRef;
    private AsyncResponse delegate = null;

    public GetIpAddress(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String ip = null;
        // Without a connection no request is made and null is returned, which sends the chain on
        // to the next step.
        if (NetworkTools.connectedToInternet(contextRef.get()))
        {
            ConnectivityManager cm =
                    (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Captured by the callable below; a missing, unavailable or disconnected network gives
            // null without a request.
            NetworkInfo info = cm.getActiveNetworkInfo();
            RunnableFuture<String> futureRun =
                    new FutureTask<>(new Callable<String>()
                    {
                        public String call()
                        {
                            String ip = null;
                            if (info != null && info.isAvailable() && info.isConnected())
                            {
                                StringBuilder stringBuilder = new StringBuilder();
                                Response responseEx = null;
                                try
                                {
                                    OkHttpClient client = new OkHttpClient().newBuilder()
                                            .connectTimeout(400, TimeUnit.MILLISECONDS)
                                            .writeTimeout(400, TimeUnit.MILLISECONDS)
                                            .readTimeout(400, TimeUnit.MILLISECONDS)
                                            .build();
                                    // The "deema.ip" system property, when set, replaces the URL
                                    // in all three lookup steps, so each of them then queries the
                                    // same address.
                                    Request request = new Request.Builder().url(System.getProperty("deema.ip", "https://ip.example")).build();
                                    responseEx = client.newCall(request).execute();
                                    // Any status other than 200, and any exception, leave ip null.
                                    if (responseEx.code() == 200)
                                    {
                                        assert responseEx.body() != null;
                                        InputStream in = new BufferedInputStream(responseEx.body().byteStream());
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                                        String line;
                                        while ((line = bufferedReader.readLine()) != null)
                                        {
                                            stringBuilder.append(line);
                                        }
                                        ip = stringBuilder.toString();
                                    }
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                } finally
                                {
                                    // Releases the connection, whatever the reply was.
                                    if (responseEx != null) responseEx.close();
                                }

                            } else
                            {
                                VastLog.d(TAG, "No internet connection");
                            }
                            return ip;
                        }
                    });

            // The request runs on a new thread while this background thread blocks in get(). The
            // wait ends when the call returns or an OkHttp timeout fires.
            new Thread(futureRun).start();
            try
            {
                ip = futureRun.get();

            } catch (InterruptedException | ExecutionException e)
            {
                e.printStackTrace();
            }
        } else
        {
            VastLog.w(TAG, "No Internet Connection");
        }
        return ip;
    }

    @Override
    protected void onPostExecute(String publicIpAddress)
    {
        super.onPostExecute(publicIpAddress);

        if (publicIpAddress == null)
        {
            GetIpAddressAmazon getIpAddress = new GetIpAddressAmazon(contextRef.get());
            getIpAddress.setDelegate(delegate);
            getIpAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;

        }
        // Only null moves on to the fallback; an empty string is delivered here as it is.
        delegate.getPublicIp(publicIpAddress);
    }

    @Override
    protected void onCancelled()
    {
        // A cancelled task skips onPostExecute, so the delegate hears nothing and no fallback
        // starts.
        super.onCancelled();
        Log.e(TAG, "onCancelled: ");
    }

    public void setDelegate(AsyncResponse delegate)
    {
        this.delegate = delegate;
    }
}

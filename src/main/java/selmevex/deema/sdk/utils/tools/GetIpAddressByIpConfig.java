/*
 * Last step of the public-IP lookup chain: it checks connectivity, fetches the address as plain
 * text over HTTP with 5000 ms timeouts, and joins the reply's lines into one string. Whatever it
 * gets goes to the AsyncResponse delegate, null included, so the chain ends here and the delegate
 * must treat null as failure. setDelegate must come before execution, because onPostExecute calls
 * the delegate directly.
 */
package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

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

public class GetIpAddressByIpConfig extends AsyncTask<Void, Void, String>
{
    /**
     * Weak so the lookup does not keep an Activity alive once it is gone.
     */
    private WeakReference<Context> contextRef;
    private AsyncResponse delegate = null;

    public GetIpAddressByIpConfig(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String ip = null;
        // With no connection the request is skipped and null is delivered, which GetPhoneInfo
        // reports as an error.
        if (NetworkTools.connectedToInternet(contextRef.get()))
        {
            ConnectivityManager cm =
                    (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            RunnableFuture<String> futureRun =
                    new FutureTask<>(new Callable<String>()
                    {
                        public String call()
                        {
                            String ip = null;
                            // The network snapshot taken before the thread starts is checked again
                            // here; a missing or disconnected network yields null.
                            if (info != null && info.isAvailable() && info.isConnected())
                            {
                                StringBuilder stringBuilder = new StringBuilder();
                                Response responseEx = null;
                                try
                                {
                                    // These are the longest timeouts in the chain: 5000 ms for
                                    // each of the connect, write and read phases.
                                    OkHttpClient client = new OkHttpClient().newBuilder()
                                            .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                            .writeTimeout(5000, TimeUnit.MILLISECONDS)
                                            .readTimeout(5000, TimeUnit.MILLISECONDS)
                                            .build();
                                    // Unless the "deema.ip" property overrides it, the address
                                    // comes from the ifconfig.co plain-text IP endpoint.
                                    Request request = new Request.Builder().url(System.getProperty("deema.ip", "https://ifconfig.co/ip")).build();
                                    responseEx = client.newCall(request).execute();
                                    if (responseEx.code() == 200)
                                    {
                                        assert responseEx.body() != null;
                                        InputStream in = new BufferedInputStream(responseEx.body().byteStream());
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                                        String line;
                                        // Lines are joined without separators, so a trailing
                                        // newline is removed; an empty 200 reply gives "".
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

            // The request runs on its own thread while this background thread blocks in get()
            // until it completes.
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
    protected void onPostExecute(String ip)
    {
        super.onPostExecute(ip);
        // Unlike the earlier steps there is no fallback: a null or empty result is passed on as it
        // is.
        delegate.getPublicIp(ip);
    }

    public void setDelegate(AsyncResponse delegate)
    {
        this.delegate = delegate;
    }
}

/*
 * Performs the same connectivity check, HTTP fetch and line joining as the first lookup step,
 * differing only in the service address and the longer timeouts. A non-null result goes to the
 * shared AsyncResponse delegate. A null result starts the last step, GetIpAddressByIpConfig, with
 * the same context and delegate. A delegate must be set before execution, because onPostExecute
 * calls it without a null check.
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

/**
 * Second step of the lookup chain, reached when GetIpAddress yields null. It uses longer 3000 ms
 * timeouts and hands a null result on to GetIpAddressByIpConfig.
 */
public class GetIpAddressAmazon extends AsyncTask<Void, Void, String>
{
    /**
     * Weak so a slow lookup does not keep an Activity alive; the context is still needed when the
     * next step is created.
     */
    private WeakReference<Context> contextRef;
    /**
     * Received from the previous step and handed unchanged to the next one.
     */
    private AsyncResponse delegate = null;

    public GetIpAddressAmazon(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String ip = null;
        // No connection means no request and a null result, which still starts the final step.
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
                            if (info != null && info.isAvailable() && info.isConnected())
                            {
                                StringBuilder stringBuilder = new StringBuilder();
                                Response responseEx = null;
                                try
                                {
                                    // Each of the connect, write and read phases may take up to
                                    // 3000 ms before the call fails and the result stays null.
                                    OkHttpClient client = new OkHttpClient().newBuilder()
                                            .connectTimeout(3000, TimeUnit.MILLISECONDS)
                                            .writeTimeout(3000, TimeUnit.MILLISECONDS)
                                            .readTimeout(3000, TimeUnit.MILLISECONDS)
                                            .build();
                                    // Unless the "deema.ip" property is set, this queries the
                                    // Amazon check-IP service; setting the property makes this
                                    // step hit the same URL as the others.
                                    Request request = new Request.Builder().url(System.getProperty("deema.ip", "https://checkip.amazonaws.com/")).build();
                                    responseEx = client.newCall(request).execute();
                                    // Non-200 replies and exceptions leave ip null; body lines are
                                    // joined with no separator.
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

            // The call runs on its own thread while the task's thread waits in get(). An
            // interruption or execution failure is printed and leaves ip null.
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

        // Only a null result reaches the final step; an empty string goes straight to the
        // delegate.
        if (publicIpAddress == null)
        {
            GetIpAddressByIpConfig getIpAddress = new GetIpAddressByIpConfig(contextRef.get());
            getIpAddress.setDelegate(delegate);
            getIpAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;

        }
        delegate.getPublicIp(publicIpAddress);
    }

    /**
     * Must be called before executeOnExecutor, because the delegate is first used in
     * onPostExecute.
     */
    public void setDelegate(AsyncResponse delegate)
    {
        this.delegate = delegate;
    }
}

package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import selmevex.deema.sdk.utils.listeners.AsyncResponse;

import java.lang.ref.WeakReference;

/**
 * Reads the device's advertising id from Play services in the background and hands it to the
 * delegate; null when Play services can't give it.
 */
public class GoogleAdvertisingId extends AsyncTask<Void, Void, String>
{
    private static final String TAG = "DeemaSDKLog:AdId";
    private WeakReference<Context> contextRef;
    private AsyncResponse delegate = null;

    public GoogleAdvertisingId(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        try
        {
            return AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get()).getId();
        } catch (Exception e)
        {
            VastLog.e(TAG, "No advertising id: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String id)
    {
        super.onPostExecute(id);
        delegate.getGoogleAdvertisingId(id);
    }

    public void setDelegate(AsyncResponse delegate)
    {
        this.delegate = delegate;
    }
}

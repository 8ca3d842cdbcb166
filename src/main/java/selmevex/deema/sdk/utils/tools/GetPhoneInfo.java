/*
 * Collects the Google advertising ID and the public IP address in parallel and reports them
 * together to a GetDeviceInfoListener. The constructor starts both lookups with this object as
 * their delegate. Each callback stores its value and marks it as received, and checkFinished
 * reports once both have arrived.
 */
package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.os.AsyncTask;

import selmevex.deema.sdk.utils.listeners.AsyncResponse;

public class GetPhoneInfo implements AsyncResponse
{

    private GetDeviceInfoListener listener;
    /**
     * The flags record that a callback arrived, separately from its value, because a value may be
     * null.
     */
    private boolean googleAdIdIsValid = false;
    private boolean ipAddressIsValid = false;
    private String googleAdId = "";
    private String ipAddress = "";

    public GetPhoneInfo(Context context, GetDeviceInfoListener listener)
    {
        this.listener = listener;
        GoogleAdvertisingId googleAdvertisingAsyncTask
                = new GoogleAdvertisingId(context);
        googleAdvertisingAsyncTask.setDelegate(this);
        googleAdvertisingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        GetIpAddress getIpAddress = new GetIpAddress(context);
        getIpAddress.setDelegate(this);
        getIpAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    public void getGoogleAdvertisingId(String output)
    {
        googleAdIdIsValid = true;
        googleAdId = output;
        checkFinished();

    }

    @Override
    public void getPublicIp(String output)
    {
        ipAddressIsValid = true;
        ipAddress = output;
        checkFinished();
    }

    private void checkFinished()
    {
        if (ipAddressIsValid && googleAdIdIsValid)
        {
            // A null from either lookup gives onError; an empty string from either gives no
            // callback at all.
            if (ipAddress != null && googleAdId != null)
            {
                if (googleAdId.equals("") || ipAddress.equals("")) return;
                listener.onFinish(googleAdId, ipAddress);
            } else
            {
                listener.onError("No Internet Connection");
            }

        }
    }
}

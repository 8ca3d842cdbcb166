package selmevex.deema.sdk.utils.tools;

/**
 * Result of GetPhoneInfo: the advertising id and the public IP, or the error text.
 */
public interface GetDeviceInfoListener {
    void onFinish(String googleAdId, String ipAddress);

    void onError(String error);
}

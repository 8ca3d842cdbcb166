package selmevex.deema.sdk.utils.listeners;

/**
 * Receives the device lookups GetPhoneInfo starts: the advertising id and the public IP (null
 * when a lookup failed).
 */
public interface AsyncResponse {
    void getGoogleAdvertisingId(String output);

    void getPublicIp(String output);
}

package selmevex.deema.sdk.utils.listeners;

import org.json.JSONObject;

/**
 * Result of HttpTools' GET to the ad server: the JSON reply, or the error text.
 */
public interface onDeemaResponse {
    void onSuccess(JSONObject jsonResponse);

    void onError(String error);
}

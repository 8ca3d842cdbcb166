package selmevex.deema.sdk.utils.listeners;

import selmevex.deema.sdk.models.SuccessNativeResponse;

/**
 * Result of RequestAPI.getResponseNative: the parsed native reply, or the error text.
 */
public interface onRequestNative {
    void onSuccess(SuccessNativeResponse successNativeResponse);

    void onError(String error);
}

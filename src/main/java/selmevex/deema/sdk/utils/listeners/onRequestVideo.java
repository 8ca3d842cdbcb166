package selmevex.deema.sdk.utils.listeners;

import selmevex.deema.sdk.models.SuccessVideoResponse;

/**
 * Result of RequestAPI.getResponseVideo: the parsed video reply, or the error text.
 */
public interface onRequestVideo {
    void onSuccess(SuccessVideoResponse successVideoResponse);

    void onError(String error);
}

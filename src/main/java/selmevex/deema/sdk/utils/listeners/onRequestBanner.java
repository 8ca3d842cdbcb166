package selmevex.deema.sdk.utils.listeners;

import selmevex.deema.sdk.models.SuccessBannerResponse;

/**
 * Result of RequestAPI.getResponseBanner: the parsed banner, or the error text.
 */
public interface onRequestBanner {
    void onSuccess(SuccessBannerResponse successBannerResponse);

    void onError(String errorMessage);
}

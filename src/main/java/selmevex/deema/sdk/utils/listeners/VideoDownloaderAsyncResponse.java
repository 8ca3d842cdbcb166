package selmevex.deema.sdk.utils.listeners;

/**
 * Progress and result of VideoDownloader: the percentage, then onFinish, or onError with its
 * text.
 */
public interface VideoDownloaderAsyncResponse {
    void onFinish();

    void onError(String error);

    void updateProgress(int progress);
}

package selmevex.deema.sdk.utils.listeners;

import android.graphics.Bitmap;

/**
 * Receives an image downloaded in the background (null when the download failed).
 */
public interface DownloadImageAsyncResponse {
    void processFinish(Bitmap output);
}

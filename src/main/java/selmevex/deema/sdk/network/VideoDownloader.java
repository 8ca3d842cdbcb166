/*
 * Downloads a VAST ad's chosen video into the app cache on a background thread and reports
 * progress as a percentage. On success it rewrites the model's media URL to the local file and
 * saves the model. Callers must set vastModel, activity and delegate before execute:
 * doInBackground reads the first two, and the UI-thread callbacks report only to delegate. The
 * Boolean from doInBackground decides between onFinish and onError in onPostExecute, while a
 * cancelled task ends in onCancelled instead.
 */
package selmevex.deema.sdk.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloader extends AsyncTask<Void, Long, Boolean> {

    private String TAG = "AdSdkLog:VideoDownloader";

    private File mediaFile = null;

    /**
     * Used only for its cache directory, and held strongly for the whole task, unlike the context
     * below.
     */
    @SuppressLint("StaticFieldLeak")
    public Activity activity = null;

    public VastModel vastModel = null;

    public VideoDownloaderAsyncResponse delegate = null;

    /**
     * Held weakly so the task does not keep the context alive. get() returns null once the context
     * has been collected, and that value is what onPostExecute passes on when saving.
     */
    private WeakReference<Context> contextRef;

    public VideoDownloader(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Connect, write and read may each take up to 100 seconds before the call fails with an
        // IOException, which the outer catch logs.
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(100, TimeUnit.SECONDS).
                writeTimeout(100, TimeUnit.SECONDS).
                readTimeout(100, TimeUnit.SECONDS).
                build();
        Request request = new Request.Builder()
                .url(vastModel.getPickedMediaFileURL())
                .get()
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            // Only 200 and 201 count as a download; every other status is logged, the response is
            // closed, and false is returned.
            if (response.code() == 200 || response.code() == 201) {
                Headers respHeaders = response.headers();
                for (int i = 0; i < respHeaders.size(); i++) {
                    VastLog.i(TAG, respHeaders.name(i) + ": " + respHeaders.value(i));
                }
                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    inputStream = response.body().byteStream();
                    byte[] buff = new byte[1024 * 4];
                    long downloaded = 0;
                    long target = response.body().contentLength();
                    // Because the file name is fixed, each download overwrites the previously
                    // cached video.
                    mediaFile = new File(activity.getCacheDir(), "DimaCacheVideo.mp4");
                    output = new FileOutputStream(mediaFile);
                    // Progress starts at zero so the delegate sees 0% before the first chunk
                    // arrives.
                    publishProgress(0L, target);
                    while (true) {
                        int readed = inputStream.read(buff);
                        if(readed == -1){
                            break;
                        }
                        output.write(buff, 0, readed);
                        downloaded += readed;
                        publishProgress(downloaded, target);
                        // Cancellation is checked after each 4 KB chunk. AsyncTask then skips
                        // onPostExecute, and onCancelled reports the error on the UI thread.
                        if (isCancelled()) {
                            VastLog.e(TAG, "Error while downloading video");
                            return false;
                        }
                    }
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    // Success requires the byte count to equal Content-Length. When the server
                    // sends no length, contentLength() is -1, so the result is false even after a
                    // full read.
                    return downloaded == target;
                } catch (IOException e) {
                    VastLog.e(TAG, e.getMessage());
                    return false;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }
            } else {
                VastLog.e(TAG, "Error while downloading video _ 404 Not Found");
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        long current = values[0];
        long total = values[1];

        // The percentage is downloaded over total; for example, 2048 of 8192 bytes gives 0.25 *
        // 100 = 25. The float casts avoid integer division, which would give 0 until the last
        // byte.
        int percentage = (int) (((float) current / (float) total) * 100);
        delegate.updateProgress(percentage);

        VastLog.i(TAG, "Downloading video for cache progress: " + Arrays.toString(values));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // All three conditions must hold: the file was created, it still exists, and the byte
        // count matched.
        if (mediaFile != null && mediaFile.exists() && success) {
            VastLog.d(TAG, "Downloading video for cache completed");

            // The model is pointed at the local absolute path and then saved under Tools.vObj, all
            // before the delegate is told.
            vastModel.setPickedMediaFileURL(mediaFile.getAbsolutePath());
            Tools.saveObjToFile(contextRef.get(), vastModel, Tools.vObj);
            delegate.onFinish();
        } else {
            delegate.onError("Downloading video failed");
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        delegate.onError("Error while downloading video");
    }

}

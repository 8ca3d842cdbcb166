/*
 * Runs one VAST video ad from XML to playback. loadVideoWithData parses the XML on a new thread
 * with a VastProcessor and DefaultMediaPicker, then starts a VideoDownloader whose onFinish
 * reloads the model from the vObj cache file through loadVideoFromCache, which reports ready and
 * downloaded. play only works after that, adding back-button and dialog options to the model and
 * launching DeemaActivity with the model and skip settings. Most notifications are posted to the
 * UI thread of the context cast to Activity, so the context must be an Activity.
 */
package selmevex.deema.sdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import selmevex.deema.sdk.DialogConfig;
import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.network.NetworkTools;
import selmevex.deema.sdk.network.VideoDownloader;
import selmevex.deema.sdk.ui.activitys.DeemaActivity;
import selmevex.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import selmevex.deema.sdk.utils.tools.DefaultMediaPicker;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;
import selmevex.deema.sdk.vast.processor.VastMediaPicker;
import selmevex.deema.sdk.vast.processor.VastProcessor;

public class DeemaPlayer implements VideoDownloaderAsyncResponse {
    private String TAG = "DeemaSDKLog:DeemaPlayer";
    /**
     * Keys of the intent extras set in goToDeemaActivity.
     */
    private static final String BUNDLE_VASTMODEL = "BUNDLE_VASTMODEL";
    private static final String BUNDLE_ISSKIP = "BUNDLE_ISSKIP";
    private static final String BUNDLE_SKIP = "BUNDLE_SKIP";
    private VideoDownloader asyncTask = null;
    /**
     * Defaults until a load stores the caller's values.
     */
    private Boolean isSkip = true;
    private int skip = 5;
    private Context context;
    private Activity activity;
    private VastModel vastModel;
    /**
     * Static, so every instance shares it and each constructor replaces it; onError,
     * updateProgress and loadVideoFromCache call it without a null check, so a listener must be
     * set.
     */
    public static VASTPlayerListener listener;

    public DeemaPlayer(Context context, VASTPlayerListener listener, Activity activity) {
        this.context = context;
        this.activity = activity;
        DeemaPlayer.listener = listener;
    }

    public void loadVideoWithData(final String xmlData, Boolean isSkip, int skip) {
        VastLog.v(TAG, "loadVideoWithData" + "\n" + xmlData);
        // Clearing the model first means play during a reload reports an error instead of showing
        // the previous ad.
        vastModel = null;
        if (NetworkTools.connectedToInternet(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VastMediaPicker vastMediaPicker = new DefaultMediaPicker(context);
                    VastProcessor vastProcessor = new VastProcessor(vastMediaPicker);
                    // Zero means the XML parsed; any other code is passed unchanged to vastError.
                    int error = vastProcessor.process(xmlData);
                    if (error == 0) {
                        // Skip settings are kept only after the XML has parsed without error. The
                        // model goes to the download; vastModel is set once the media is cached.
                        DeemaPlayer.this.isSkip = isSkip;
                        DeemaPlayer.this.skip = skip;
                        // Runs on the parsing thread; downloadVideo checks connectivity again, as
                        // it may have dropped during parsing.
                        downloadVideo(vastProcessor.getModel());
                    } else
                        sendError(error);
                }
            }).start();
        } else
            // no internet connection
            sendError(1);
    }

    /**
     * vastReady is posted to the UI thread while vastDownloaded is called at once on the current
     * thread, so their order depends on the caller's thread.
     */
    public void loadVideoFromCache(Boolean isSkip, int skip) {
        vastModel = null;
        try {
            // getObjFromFile returns null instead of throwing on read errors, which leads to error
            // 7; the catch handles errors such as a cast failure when the file holds another type.
            vastModel = Tools.getObjFromFile(context, Tools.vObj);
            this.isSkip = isSkip;
            this.skip = skip;

            if (vastModel != null) {
                sendReady();
                listener.vastDownloaded();
            } else {
                // nothing cached
                sendError(7);
            }
        } catch (Exception e) {
            VastLog.d(TAG, "Cache file not saved");
            VastLog.d(TAG, "Cache file error: " + e.getMessage());
            sendError(e.getMessage());
        }
    }

    /**
     * Needs a successful load first; the options are set on the model itself, so they reach
     * DeemaActivity inside the same extra.
     */
    public void play(boolean backDisable, boolean isShowDialog, DialogConfig dialogConfig) {
        VastLog.i(TAG, "play");
        if (vastModel != null) {
            vastModel.setbackDisabled(backDisable);
            vastModel.setShowDialog(isShowDialog);
            vastModel.setDialogConfig(dialogConfig);
            goToDeemaActivity();
        } else {
            VastLog.w(TAG, "vastModel is null; nothing to play");
            sendError("vastModel is null; nothing to play");
        }
    }

    /**
     * The cast throws ClassCastException if the context is not an Activity.
     */
    private void sendReady() {
        VastLog.i(TAG, "sendReady");
        if (listener != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastReady();
                }
            });
    }

    private void sendPlay() {
        VastLog.i(TAG, "sendPlay");
        if (listener != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vasPlay();
                }
            });
    }

    private void sendError(final int error) {
        VastLog.i(TAG, "sendError");
        if (listener != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastError(error);
                }
            });
    }

    private void sendError(final String error) {
        VastLog.i(TAG, "sendError");
        if (listener != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastError(error);
                }
            });
    }

    private void goToDeemaActivity() {
        Intent vastPlayerIntent = new Intent(context, DeemaActivity.class);
        vastPlayerIntent.putExtra(BUNDLE_VASTMODEL, vastModel);
        vastPlayerIntent.putExtra(BUNDLE_ISSKIP, isSkip);
        vastPlayerIntent.putExtra(BUNDLE_SKIP, skip);
        // vasPlay is posted before the activity is started.
        sendPlay();
        context.startActivity(vastPlayerIntent);
    }

    /**
     * All downloader fields are set before execution; the thread pool executor lets it run
     * alongside other AsyncTasks.
     */
    private void downloadVideo(VastModel vastModel) {
        if (NetworkTools.connectedToInternet(context)) {
            asyncTask = new VideoDownloader(context);
            asyncTask.activity = this.activity;
            asyncTask.vastModel = vastModel;
            asyncTask.delegate = this;
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Posted to the UI thread like the other notifications.
            if (listener != null)
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.downloadFailed();
                    }
                });
            // no internet connection
            sendError(1);
        }
    }

    @Override
    public void onFinish() {
        // Reuses the skip settings stored when parsing succeeded, so the ready path is the same as
        // a direct cache load.
        loadVideoFromCache(isSkip, skip);
        VastLog.i(TAG, "Video Download Finish");
    }

    @Override
    public void onError(String error) {
        VastLog.e(TAG, error);
        // sendError is posted to the UI thread but downloadFailed runs at once, so downloadFailed
        // can arrive first.
        sendError(error);
        listener.downloadFailed();
    }

    @Override
    public void updateProgress(int progress) {
        // Progress is passed straight through on whatever thread the downloader reports it.
        listener.setDownloadProgress(progress);
    }

    /**
     * Callbacks for the ad lifecycle; vastError comes as a numeric code (1 no internet, 7 nothing
     * cached, else a processor code) or as a message. This class never calls vastDismiss,
     * vastComplete, vastClick or activityClosed.
     */
    public interface VASTPlayerListener {
        void vastReady();

        void vastDownloaded();

        void vastDismiss();

        void vasPlay();

        void vastComplete(boolean isSkip);

        void vastError(int error);

        void vastError(String error);

        void vastClick();

        void activityClosed();

        void downloadFailed();

        void setDownloadProgress(int progress);


    }
}

/*
 * Drives one shared video ad for a Unity game: a Builder configures the single Video instance and,
 * unless preloading is off, build starts a download. Loading fetches an ad response on a
 * background thread through RequestAPI, saves it to a file and hands the VAST data to DeemaPlayer;
 * if an ad is already downloaded, it is reloaded through the player's cache path instead. The
 * player reports back through the VASTPlayerListener methods, which update static flags and
 * forward events to Unity with UnitySendMessage. play either starts a downloaded ad or shows a
 * wait dialog and records the request, so vastDownloaded can start playback once the file is
 * ready. A failed download schedules a retry after three minutes.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.network.RequestAPI;
import selmevex.deema.sdk.utils.listeners.onRequestVideo;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;
import selmevex.deema.sdk.vast.DeemaPlayer;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class Video implements DeemaPlayer.VASTPlayerListener {

    /**
     * These static flags belong to the one shared instance. clickFlag, readyFlag and playFlag gate
     * loadVideo, and clearFlags is the only method that resets all three together.
     */
    private static boolean clickFlag = false;
    private static boolean readyFlag = false;
    private static boolean playFlag = false;
    /**
     * isDownloading is set by loadVideo and cleared by vastDownloaded or downloadFailed.
     * downloaded is set by vastDownloaded and cleared by downloadFailed or once play's posted task
     * runs.
     */
    private static boolean isDownloading = false;
    private static boolean downloaded = false;
    /**
     * Set by play when no ad is ready yet, so vastDownloaded can start playback when the file
     * arrives. It is cleared when playback runs, on a request error, on cancel, or when the
     * activity is paused.
     */
    private static boolean playRequested = false;
    /**
     * Every Builder returns this instance, so all configuration lands on the same object.
     */
    private static Video videoInstance;

    /**
     * Null whenever no wait dialog is showing; showWaitDialog relies on this to avoid stacking
     * dialogs.
     */
    private static AlertDialog waitDialog = null;

    private String TAG = "DeemaSDKLog:Video";
    /**
     * Replaced by initPlayer on each new load, so play targets the player from the latest load.
     */
    private DeemaPlayer vastPlayer;
    private FrameLayout layout_2;
    private Context context;
    private Activity activity;
    private AdTraceActivityLifeCycle adTraceActivityLifeCycle;
    private String placementId = null;
    private String TAG_CTYPE = "v";

    private boolean backDisabled = false;
    private boolean showDialog = true;
    private DialogConfig dialogConfig;
    private boolean preloadDisabled = false;

    /**
     * The progress bar inside the wait dialog, looked up after the dialog is shown and updated by
     * setDownloadProgress.
     */
    private ProgressBar progressBar = null;
    /**
     * A one-shot reload timer after a failed download. It is kept in a field so a new request or a
     * new failure can cancel the pending one first.
     */
    private Timer mRetryTimer = null;


    /**
     * Package-private, so code outside the package obtains the instance through Builder.
     */
    Video() {
    }

    // Send a video request
    private void loadVideo() {
        // Check if the user has already clicked on an ad or video,
        // or if we have previously received an ad response.
        if (!isDownloading && canRequest() && !playFlag && !readyFlag) {

            // If no ad exists, send a request.
            if (!downloaded) {

                // Marks the download as running before the thread starts, so another loadVideo or
                // play call in the meantime does not start a second request.
                isDownloading = true;
                initPlayer();
                // Set before the request starts, so an error that comes back at once clears it.
                clickFlag = true;
                // The request runs off the caller's thread, and its result comes back through the
                // onRequestVideo callback in sendRequest.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Send data request
                        sendRequest();
                    }
                }).start();

                // If an ad is cached, load it.
            } else {
                // Reached when downloaded is still true but the gating flags were cleared, as
                // vastError does without touching downloaded.
                showFromCache();
            }
        }
    }

    private void showFromCache() {
        clickFlag = true;
        initPlayer();
        // Reads the response saved in onSuccess on the calling thread, to reuse its skip settings.
        final SuccessVideoResponse successVideoResponse =
                Tools.getObjFromFile(context, Tools.rObj);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a saved response, true and 5 are passed in place of getSkip and
                // getSkipmin.
                if (successVideoResponse != null)
                    vastPlayer.loadVideoFromCache(
                            successVideoResponse.getSkip(),
                            successVideoResponse.getSkipmin());
                else
                    vastPlayer.loadVideoFromCache(true, 5);
            }
        });
    }

    public void play() {
        if (!playFlag) {
            if (downloaded && !isDownloading) {
                if (vastPlayer != null) {
                    // Set before posting, so a second play call in the meantime is ignored.
                    playFlag = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            vastPlayer.play(backDisabled, showDialog, dialogConfig);
                            // Cleared in the posted task, so the next loadVideo (for example from
                            // activityClosed) sends a new request rather than taking the cache
                            // path.
                            downloaded = false;
                            playRequested = false;
                        }
                    });
                }
            } else {
                // Example: play right after build with preload on finds isDownloading true, so it
                // only shows the dialog and sets playRequested. The running download later reaches
                // vastDownloaded, which calls play again.
                showWaitDialog();
                playRequested = true;
                // With preload disabled, or after a failure, nothing is downloading, so play
                // starts the request itself; loadVideo still applies its flag checks.
                if (!isDownloading) {
                    loadVideo();
                }
            }
        }
    }
    /*
     * Returns true if the user hasn't already clicked on an ad.
     */
    private boolean canRequest() {
        return !clickFlag;
    }

    /**
     * Builds a fresh player bound to the current context and activity, with this object as its
     * listener.
     */
    private void initPlayer() {
        // Initialization
        vastPlayer = new DeemaPlayer(context, this, activity);
    }

    private void sendRequest() {
    	// Stop retry timer if it is working
        stopRetryTimer();

        // A pending retry was cancelled just before, so the timer cannot start a second request
        // while this one runs.
        RequestAPI requestAPI =new RequestAPI(activity, context, placementId, TAG_CTYPE);
        
        requestAPI.getResponseVideo(new onRequestVideo() {

            @Override
            public void onSuccess(final SuccessVideoResponse successVideoResponse) {
            	// Saved before loading so showFromCache can read the skip settings back later.
            	Tools.saveObjToFile(context, successVideoResponse, Tools.rObj);
            	// Posted to the main thread; the player then reports back through the listener
            	// methods below.
            	loadVideo(
                        successVideoResponse.getAdm(),
                        successVideoResponse.getSkip(),
                        successVideoResponse.getSkipmin());
            }

            @Override
            public void onError(String error) {
                VastLog.e(TAG, "Error:" + error);
                // Resets the download flags and, unless preloading is off, schedules the
                // three-minute retry.
                downloadFailed();
                sendOnError(error);
                // Clearing clickFlag lets the scheduled retry or the next play pass loadVideo's
                // checks.
                clearFlags();
                // Only a waiting play call gets a toast; a failed background preload shows nothing
                // to the user.
                if (playRequested) {
                	new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playRequested = false;
                            dismissWaitDialog();
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.video_toast_notavailable),
                                    Toast.LENGTH_SHORT)
                                .show();
                        }
                    });
                }
            }
        });
    }

    private void loadVideo(final String VAST, final Boolean isSkip, final int skip) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                vastPlayer.loadVideoWithData(VAST, isSkip, skip);
            }
        });
    }

    @Override
    public void vastReady() {
        // Blocks further loadVideo calls until clearFlags runs after an error, dismiss or closed
        // activity.
        readyFlag = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendUnityMsg("OnVideoReady", "");
                VastLog.d(TAG, "videoReady callback invoked");
            }
        });
    }

    @Override
    public void vasPlay() {
        // Playback has begun, so play and loadVideo are blocked until clearFlags runs.
        playFlag = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VastLog.d(TAG, "Video file is ready to be played");
            }
        });
    }

    @Override
    public void vastError(final int error) {
        // Clearing the flags reopens loadVideo for later calls; only the Unity message is posted
        // to the main thread.
        clearFlags();
        dismissWaitDialog();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Maps the player's error code to the text sent to Unity. For example, 3 sends XML
                // PARSE ERROR, and any code outside 0 to 7 sends UNKNOWN VIDEO ERROR.
                switch (error) {
                    case 0:
                        sendOnError("NO ERROR");
                        break;

                    case 1:
                        sendOnError("ERROR: NO NETWORK");
                        break;

                    case 2:
                        sendOnError("XML OPEN OR READ ERROR");
                        break;

                    case 3:
                        sendOnError("XML PARSE ERROR");
                        break;

                    case 4:
                        sendOnError("SCHEMA VALIDATION ERROR");
                        break;

                    case 5:
                        sendOnError("POST VALIDATION ERROR");
                        break;

                    case 6:
                        sendOnError("ERROR: EXCEEDED WRAPPER LIMIT");
                        break;

                    case 7:
                        sendOnError("VIDEO PLAYBACK ERROR");
                        break;

                    default:
                        sendOnError("UNKNOWN VIDEO ERROR");
                        break;
                }
                VastLog.d(TAG, "videoError callback invoked");
            }
        });
    }

    @Override
    public void vastError(final String error) {
        // Same reset as the numeric overload, but the player's own message is forwarded unchanged.
        clearFlags();
        dismissWaitDialog();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendOnError(error);
            }
        });
        VastLog.d(TAG, "videoError callback invoked");
    }

    @Override
    public void vastClick() {
        VastLog.d(TAG, "videoClick callback invoked");
    }

    @Override
    public void vastComplete(final boolean completed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            	// Unity receives the flag as the string true or false.
            	sendUnityMsg("OnCompleteVideo", String.valueOf(completed));
                VastLog.d(TAG, "videoComplete callback invoked");
            }
        });
    }

    @Override
    public void vastDismiss() {
    	// The dismiss message goes out first; clearing the flags afterwards lets the next load
    	// pass the checks.
    	sendUnityMsg("OnVideoDismiss", "");
        clearFlags();
        VastLog.d(TAG, "videoDismiss callback invoked");
    }

    @Override
    public void vastDownloaded() {
        // The ad now counts as ready for play, and clearing isDownloading allows a new request.
        downloaded = true;
        isDownloading = false;
        if (adTraceActivityLifeCycle != null) {
            // A requested play starts only if the tracked activity is not paused. Otherwise the
            // request is dropped and the ad stays downloaded for a later play.
            if (playRequested && !adTraceActivityLifeCycle.isPaused()) {
                play();
                dismissWaitDialog();
            } else {
                playRequested = false;
                dismissWaitDialog();
            }
        } else {
            // Without a lifecycle tracker, which only setActivity creates, a pending play is never
            // started from here.
            playRequested = false;
            dismissWaitDialog();
        }
    }

    @Override
    public void setDownloadProgress(int percentage) {
        // progressBar stays null until the first wait dialog has been shown.
        if (progressBar != null) {
            progressBar.setProgress(percentage);
        }
        if (adTraceActivityLifeCycle != null) {
            // If the tracked activity is paused while a play is pending, the wait is cancelled and
            // Unity is told; isDownloading is left set, so the download keeps its state.
            if (playRequested && adTraceActivityLifeCycle.isPaused()) {
                dismissWaitDialog();
                playRequestCanceled();
                playRequested = false;
            }
        }
    }

    @Override
    public void activityClosed() {
        // After the ad activity closes, clearing the flags and, with preloading on, calling
        // loadVideo fetches the next ad.
        clearFlags();
        if (!isDownloading && !preloadDisabled)
            loadVideo();
    }

    @Override
    public void downloadFailed() {
        // Both flags are cleared so the next loadVideo sends a fresh request instead of taking the
        // cache path.
        isDownloading = false;
        downloaded = false;
        if (!preloadDisabled) {
            // Stopping first leaves at most one retry pending.
            stopRetryTimer();
            startRetryTimer();
        }
        // The dialog is dismissed on the main thread, since this method is also called from
        // sendRequest's error callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog();
            }
        });
    }

    /**
     * Leaves downloaded, isDownloading and playRequested unchanged, so a downloaded ad survives
     * the reset.
     */
    private void clearFlags() {
        readyFlag = false;
        clickFlag = false;
        playFlag = false;
    }

    private void showWaitDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
	            // Creating a dialog only when none exists means repeated play calls keep a single
	            // dialog.
	            if (waitDialog == null) {
		            LayoutInflater inflater = activity.getLayoutInflater();
		            // The dialog is not cancelable, so its neutral button is the only way for the
		            // user to leave the wait.
		            waitDialog = new AlertDialog
			            .Builder(activity, AlertDialog.THEME_HOLO_DARK)
			            .setCancelable(false)
			            .setView(inflater.inflate(R.layout.layout_progressdialog, null))
			            .setNeutralButton(
			            	"لغو",
				            new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int id) {
						            // Cancels only the pending play; the download flags are
						            // untouched and the ad stays available.
						            playRequested = false;
						            playRequestCanceled();
						            dismissWaitDialog();
					            }
				            }
	                )
			            .create();
			
		            waitDialog.show();
		            // AlertDialog creates its buttons in show, so the colour can only be set after
		            // that call.
		            waitDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#FFFFFF"));
		
		            progressBar = (ProgressBar) waitDialog.findViewById(R.id.progressbar);
	            }
            }
        });
    }

    private void dismissWaitDialog() {
		if (waitDialog != null) {
        	waitDialog.dismiss();
        	// Nulling lets the next showWaitDialog build a fresh dialog.
        	waitDialog = null;
        }
    }

    private void sendUnityMsg(String method, String message) {
        try {
	        // Sends to the Unity game object named DeemaMessage, calling the given method with the
	        // message string.
	        UnityPlayer.UnitySendMessage("DeemaMessage", method, message);
        } catch (Exception e) {
            // Failures are logged, not rethrown, so a failed send does not interrupt the player
            // callbacks.
            VastLog.e(TAG, e.getMessage());
        }
    }

    private void sendOnError(String message) {
        sendUnityMsg("OnError", message);
    }

    private void playRequestCanceled() {
        sendUnityMsg("OnPlayRequestCanceled", "");
    }

    private void stopRetryTimer() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            // purge drops the cancelled task from the timer's queue, and nulling marks that no
            // retry is pending.
            mRetryTimer.purge();
            mRetryTimer = null;
        }
    }

    private void startRetryTimer() {
        mRetryTimer = new Timer();
        // Runs once on the Timer's own thread after 180 * 1000 ms, which is three minutes;
        // loadVideo then applies its usual checks.
        mRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Load a new Deema ad
                loadVideo();
            }
        }, 180 * 1000);
    }

    public static class Builder {

        private Video video;

        /**
         * Every Builder configures the one shared Video. Settings from an earlier Builder stay
         * unless set again, and the context is replaced each time.
         */
        public Builder(Context context) {
            if (videoInstance == null) {
                video = new Video();
                videoInstance = video;
            } else {
                video = videoInstance;
            }
            video.context = context;
        }

        public Builder setActivity(Activity activity) {
            video.activity = activity;
            // The lifecycle tracker lets play and download progress check whether the activity is
            // paused. The one instance registers it once.
            if (video.adTraceActivityLifeCycle == null) {
                video.adTraceActivityLifeCycle = new AdTraceActivityLifeCycle();
                activity.getApplication().registerActivityLifecycleCallbacks(video.adTraceActivityLifeCycle);
            }
            return this;
        }

        public Builder setPlacementId(String id) {
	        video.placementId = id;
	        return this;
        }

        public Builder setCallBack(DeemaVideoListener videoListener) {
            return this;
        }

        public Builder setBackDisabled(boolean backDisabled) {
            video.backDisabled = backDisabled;
            return this;
        }

        public Builder setPreloadDisabled(boolean preloadDisabled) {
            video.preloadDisabled = preloadDisabled;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            video.showDialog = showDialog;
            return this;
        }

        /**
         * Wraps the four texts in a new DialogConfig, replacing any earlier one.
         */
        public Builder setDialogConfig(String title, String description, String okButtonText, String cancelButtonText) {
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.setTitle(title);
            dialogConfig.setDescription(description);
            dialogConfig.setOkButtonText(okButtonText);
            dialogConfig.setCancelButtonText(cancelButtonText);
            video.dialogConfig = dialogConfig;
            return this;
        }

        public Builder setDialogConfig(DialogConfig dialogConfig) {
            video.dialogConfig = dialogConfig;
            return this;
        }

        public Video build() {
            // loadVideo uses the context and activity at once, so setActivity and the other
            // setters need to come before build.
            if (!video.preloadDisabled)
                video.loadVideo();
            return video;
        }
    }
}

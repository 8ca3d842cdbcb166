/*
 * Drives one MediaPlayer with four flags (prepared, ended, paused, dialogShowing) that all gate
 * play(), so the video runs only when the player is ready and neither a lifecycle pause nor the
 * back dialog holds it. end() is the single exit for playback and fires vastComplete at most once,
 * whether it is reached by completion, skip, back, dialog cancel or onDestroy. A 250 ms
 * main-thread tick, started in play and removed on every stop, drives the skip countdown.
 */
package selmevex.deema.sdk.ui.activitys;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import selmevex.deema.sdk.models.EndCardType;
import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.ui.dialogs.BackDialog;
import selmevex.deema.sdk.ui.listeners.BackDialogListener;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;
import selmevex.deema.sdk.vast.DeemaPlayer;

import java.io.IOException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The video screen DeemaPlayer opens with the model, isSkip and skip. It plays the cached media
 * file full screen, offers skip after skip seconds, opens the click-through on a tap, shows the
 * end card at the end and reports to DeemaPlayer.listener:
 * vastComplete when the video ends, vastDismiss and activityClosed when the screen goes.
 */
public class DeemaActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback,
        BackDialogListener {

    private static final String TAG = "DeemaSDKLog:DeemaActivity";
    /**
     * Bound to the main looper so tick runs on the UI thread, where it updates skipView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VastModel model;
    private boolean isSkip;
    private int skip;
    private MediaPlayer player;
    private FrameLayout root;
    private TextView skipView;
    /**
     * Set in onPrepared and cleared on error; pause is only called on the player while this is
     * true.
     */
    private boolean prepared;
    /**
     * Latched once by end(); after that, play, click and further end calls do nothing.
     */
    private boolean ended;
    private boolean paused;
    private boolean dialogShowing;
    /**
     * Recomputed by tick; the skip control acts only while it is true.
     */
    private boolean skippable;

    /** Every 250 ms of playback: the skip countdown. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Whole elapsed seconds are subtracted from skip. With skip 5, 3200 ms leaves 2 and
            // 5000 ms leaves 0, which makes the video skippable and shows the skip label instead
            // of the count.
            int position = player.getCurrentPosition();
            // When isSkip is false, skipView stays GONE and the tick only reschedules itself.
            if (isSkip) {
                int left = skip - position / 1000;
                skippable = left <= 0;
                skipView.setText(skippable ? "رد کردن" : Tools.arabicToChars(String.valueOf(left)));
                skipView.setVisibility(View.VISIBLE);
            }
            // Reschedules itself; only removeCallbacks in play, end, onPause, onBackPressed or
            // onDestroy stops it.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // DeemaPlayer must put the model under this key; its media URL is read a few lines below.
        model = (VastModel) getIntent().getSerializableExtra("BUNDLE_VASTMODEL");
        // Missing extras default to a skippable video with a 5 second wait.
        isSkip = getIntent().getBooleanExtra("BUNDLE_ISSKIP", true);
        skip = getIntent().getIntExtra("BUNDLE_SKIP", 5);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView video = new SurfaceView(this);
        // The surface callbacks attach and detach the player's display as the surface comes and
        // goes.
        video.getHolder().addCallback(this);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // Created empty and hidden; the first tick fills it in and shows it when isSkip is set.
        skipView = control("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the countdown reaches 0 are ignored.
                if (skippable) {
                    // end(false) reports an incomplete view first, so the end call in the
                    // onDestroy that finish triggers does nothing.
                    end(false);
                    finish();
                }
            }
        });
        skipView.setVisibility(View.GONE);
        setContentView(root);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // prepareAsync returns at once; onPrepared later sets prepared and starts playback through
        // play().
        try {
            player.setDataSource(model.getPickedMediaFileURL());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            VastLog.e(TAG, "Can't play " + model.getPickedMediaFileURL() + ": " + e);
            // A bad URL or a setDataSource failure takes the same path as a playback error:
            // vastError, then finish.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** A white-on-grey text control in the top corner. */
    private TextView control(String text, View.OnClickListener listener) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.argb(160, 0, 0, 0));
        view.setPadding(24, 12, 24, 12);
        view.setOnClickListener(listener);
        // Each control is added last to root, so it is drawn above every view added before it.
        root.addView(view, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        play();
    }

    private void play() {
        // All four flags must allow playback. For example, onResume while the dialog is open does
        // not restart the video.
        if (!prepared || ended || paused || dialogShowing) return;
        player.start();
        // Removing before posting keeps a single tick loop when play runs again after a pause.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports vastComplete(true) before any end card appears, so the later end call from
        // onDestroy adds nothing.
        end(true);
        EndCardType type = Tools.getEndCardType(model.getEndCard());
        // When Tools.getEndCardType gives null, the screen closes right after the video.
        if (type == null) {
            finish();
            return;
        }
        WebView card = new WebView(this);
        String resource = model.getEndCard().getResource();
        // IFRAME loads the resource as a URL. IMAGE wraps the URL in HTML from
        // Tools.getImageHtmlTag. HTML is loaded as a UTF-8 page.
        if (type == EndCardType.IFRAME) card.loadUrl(resource);
        else card.loadData(type == EndCardType.IMAGE ? Tools.getImageHtmlTag(resource) : resource, "text/html; charset=utf-8", "UTF-8");
        // Added after the video and skipView, the card covers both; the close control added next
        // sits on top of it.
        root.addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        control("✕", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VastLog.e(TAG, "Playback error " + what + "/" + extra);
        // Clearing prepared keeps end and onPause from touching the failed player.
        prepared = false;
        // Passes code 7 to the listener, then closes. onDestroy still follows with
        // vastComplete(false), vastDismiss and activityClosed.
        DeemaPlayer.listener.vastError(7);
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The video ends (once): vastComplete. */
    private void end(boolean completed) {
        // Guarded by ended, so vastComplete fires at most once per screen; completed is true only
        // when called from onCompletion.
        if (ended) return;
        ended = true;
        handler.removeCallbacks(tick);
        if (prepared && player.isPlaying()) player.pause();
        DeemaPlayer.listener.vastComplete(completed);
    }

    private void click() {
        if (ended) return;
        // vastClick is reported even when there is no click-through to open.
        DeemaPlayer.listener.vastClick();
        if (model.getClickThrough() == null) return;
        try {
            // Opens in whatever app handles ACTION_VIEW; when there is none, only a log line
            // follows.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getClickThrough())));
        } catch (ActivityNotFoundException e) {
            VastLog.e(TAG, "No app opens " + model.getClickThrough());
        }
    }

    @Override
    public void onBackPressed() {
        // While backDisabled is set, back does nothing at all, even on the end card.
        if (model.isBackDisabled()) return;
        // On the end card, or when no dialog is wanted, back closes at once; if the video had not
        // ended, it counts as not completed.
        if (ended || !model.isShowDialog()) {
            end(false);
            finish();
            return;
        }
        // dialogShowing blocks play() until the dialog answers, so onResume cannot restart the
        // video behind it.
        dialogShowing = true;
        if (prepared && player.isPlaying()) player.pause();
        handler.removeCallbacks(tick);
        // Uses Tools.getDialogConfigDefault when the model carries no dialog texts; this activity
        // receives the answer as the BackDialogListener.
        new BackDialog(this, model.getDialogConfig() != null ? model.getDialogConfig() : Tools.getDialogConfigDefault(this), this).show();
    }

    @Override
    public void onBackDialogCancelVideo() {
        dialogShowing = false;
        end(false);
        finish();
    }

    @Override
    public void onBackDialogContinueVideo() {
        dialogShowing = false;
        // Playback resumes only if the activity is also not paused and the video has not ended.
        play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused is set first, so a late onPrepared or dialog answer cannot start playback while
        // the screen is in the background.
        paused = true;
        if (prepared && player.isPlaying()) player.pause();
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        play();
    }

    @Override
    protected void onDestroy() {
        // end runs before release because it may query the player; clearing the handler afterwards
        // drops any remaining posts.
        end(false);
        player.release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // The listener hears these after super.onDestroy, always as vastDismiss followed by
        // activityClosed.
        DeemaPlayer.listener.vastDismiss();
        DeemaPlayer.listener.activityClosed();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // isDestroyed guards against surface callbacks that arrive after onDestroy has released
        // the player, where setDisplay would throw IllegalStateException.
        if (!isDestroyed()) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!isDestroyed()) player.setDisplay(null);
    }
}

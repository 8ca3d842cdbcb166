/*
 * Builds a full-screen frame around a SurfaceView and starts preparing the ad's video in the
 * constructor. Once prepared, the player starts by itself, and when playback completes it finishes
 * the hosting activity. The surface callbacks attach and detach the player's display as the
 * surface comes and goes, while a(), a(int) and b() are the screen's hooks to resume, log events
 * and release. After b() the player field is null; the methods that use the player check for that,
 * and getMediaPlayer returns null. Both close() and completion cast the context to Activity, so
 * the view needs an activity context.
 */
package com.dallero.sdk.c.d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.b.f;

/**
 * The video ad view: plays the ad's video with a MediaPlayer on a surface filling the screen, with a close
 * control when close is enabled. The screen closes when the video ends.
 */
public class a extends FrameLayout implements SurfaceHolder.Callback {
    private final int orientation;
    /**
     * Created with the view and set to null by b() once released.
     */
    private MediaPlayer player = new MediaPlayer();

    public a(final Context context, int orientation, com.dallero.sdk.a.a.a ad, ADResultListener listener, boolean closeEnable) {
        super(context);
        this.orientation = orientation != 0 ? orientation : context.getResources().getConfiguration().orientation;
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        SurfaceView surface = new SurfaceView(context);
        // The player gets its display only in surfaceCreated, because the surface does not exist
        // yet at this point.
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without closeEnable the view shows no close control of its own, and the screen ends when
        // the video completes.
        if (closeEnable)
            addView(close(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        try {
            // If setDataSource or a listener setup throws, for example on a bad URI, f.a logs the
            // exception and the player is left unprepared, so nothing plays.
            player.setDataSource(ad.j());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    Log.i("DALLERO", "video ad playing: " + mp.getDuration() + " ms");
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i("DALLERO", "video ad ended");
                    ((Activity) context).finish();
                }
            });
            // Prepares without blocking the UI thread; onPrepared then starts playback even if the
            // surface has not been created yet.
            player.prepareAsync();
        } catch (Exception ex) {
            f.a(context, ex);
        }
    }

    /** The close control of an ad view: an "X" that finishes the ad's screen. */
    public static TextView close(final Context context) {
        TextView close = new TextView(context);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setPadding(30, 15, 30, 15);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
        return close;
    }

    public int getOrienataion() {
        return orientation;
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    /** Goes on playing after the screen came back. */
    public void a() {
        // Starts only a player that still exists and is not already playing, so a repeated call
        // does not restart anything.
        if (player != null && !player.isPlaying())
            player.start();
        Log.i("DALLERO", "video ad resumed");
    }

    /** Records a player event (7: the screen stopped). */
    public void a(int event) {
        // The playback position is read only while the player has not been released.
        Log.i("DALLERO", "video ad event " + event + (player == null ? "" : " at " + player.getCurrentPosition() + " ms"));
    }

    /** Releases the player. */
    public void b() {
        if (player != null) {
            // Nulling the field after release makes later calls skip the player, and a second b()
            // does nothing.
            player.release();
            player = null;
            Log.i("DALLERO", "video ad released");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null)
            player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching the display stops the player from drawing to a destroyed surface; the next
        // surfaceCreated attaches the new one.
        if (player != null)
            player.setDisplay(null);
    }
}

/*
 * Full-screen activity that shows one video or image ad, taken from the parcelable ad object in
 * the launching intent's "bundle" extra. onCreate installs a listener that only stores the latest
 * action, reads the ad object, then builds a video panel for type 1 or an image panel for any
 * other type inside a vertical LinearLayout. onPause pauses video and notes whether the image
 * loaded, onStop marks the activity stopped, and onResume restarts paused video or retries the
 * image. A configuration change ends the ad, destruction broadcasts the UNREGISTER action, and the
 * back key is ignored.
 */
package com.dallero.sdk.ADView;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.a.b.e;
import com.dallero.sdk.b.f;
import com.dallero.sdk.c.a.b;

/**
 * Full-screen activity that shows an image or video ad.
 */
public class ADView extends Activity {
    private static final String TAG = "ADView";
    private static final String KEY_ORIENTATION = "ORIENTATION";
    private static final String KEY_AD_OBJECT = "KEY_AD_OBJECT";
    private static final String KEY_AD_TYPE = "AD_TYPE";
    private static final String KEY_CLOSE_ENABLE = "closeEnable";
    private static final String KEY_RESULT_LISTENER = "resultListener";
    /**
     * 0 until a panel is built, 1 for video, 2 for image; onResume retries image loading only in
     * state 2.
     */
    private int currentState = 0;

    private int mAdType;
    private com.dallero.sdk.a.a.a mAdObject;
    private int mOrientation;
    private ADResultListener mListener;
    private com.dallero.sdk.c.b.a adImage;
    private com.dallero.sdk.c.d.a adVideo;
    b.a pendingAction;

    private int lastPosition = 0;
    /**
     * Set in onStop and never cleared, so every resume after the first stop tries to restart a
     * video that is not playing.
     */
    private boolean isStopped = false;
    private boolean isCloseEnable;

    /**
     * The intent must carry a "bundle" extra. When it holds no ad object, orientation and type
     * keep their previous values, which on a first call are 0 and so select the image panel.
     */
    private void getAdObject() {
        Intent i = getIntent();
        Bundle args = i.getBundleExtra("bundle");
        mAdObject = (com.dallero.sdk.a.a.a) args.getParcelable(KEY_AD_OBJECT);
        isCloseEnable = args.getBoolean(KEY_CLOSE_ENABLE);

        if (mAdObject != null) {
            mOrientation = mAdObject.i();
            mAdType = mAdObject.a();
        }
    }

    private void initFullVideoPanel() {

        currentState = 1;
        adVideo = new com.dallero.sdk.c.d.a(this, mOrientation, mAdObject, mListener, isCloseEnable);
        // An orientation of 0 is replaced by the one the panel reports.
        if (mOrientation == 0)
            this.mOrientation = adVideo.getOrienataion();
        // Stores VideoView in pendingAction through the listener built in onCreate.
        listener.a(b.a.VideoView);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(adVideo);

        setContentView(linearLayout);
    }


    private void setData() {
        if (mAdType == 1) {
            mIsFirstTime = false;
            initFullVideoPanel();
        } else {
            mIsFirstTime = true;
            initFullImagePanel();
        }
    }

    private b listener;

    /**
     * The argument is not used; the panel is chosen by mAdType alone.
     */
    private void setOrientation(int orientation) {
        setData();
    }

    public void initFullImagePanel() {
        // Re-reads the ad object from the intent, so on the image path values restored from saved
        // state are replaced by the intent's values.
        getAdObject();

        currentState = 2;
        adImage = new com.dallero.sdk.c.b.a(this, mOrientation, mAdObject, mIsFirstTime, listener);
        if (mOrientation == 0)
            this.mOrientation = adImage.getOrienataion();

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(adImage);
        setContentView(linearLayout);
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change reported here ends the ad: it passes four ad-object values to
        // e.a, shows a long toast, broadcasts UNREGISTER and finishes, after which onDestroy sends
        // UNREGISTER again.
        e.a(ADView.this, mAdObject.k(), mAdObject.j(), mAdObject.n(),
                mAdObject.p());
        Toast.makeText(this, "در حین نمایش تبلیغ صفحه را نچرخانید", Toast.LENGTH_LONG).show();

        Intent interruptedIntent = new Intent("com.dallero.sdk.AdView.UNREGISTER");
        sendBroadcast(interruptedIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The location check runs only on API 23 and later. A NoSuchMethodError means the
            // support library lacks checkSelfPermission; either failure is logged and passed to
            // f.a without stopping the ad.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {android.Manifest.permission.ACCESS_COARSE_LOCATION};
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 100);
                }
            }
        } catch (NoSuchMethodError ex) {
            Log.e("DALLERO", "<<<------ Exception on Ad : Error 20100 ------>>>");
            Log.e("Dallero library", "Your support-v4 library does not have \"checkSelfPermission method\".  you should use at least version \"23.0.0\" of the support library.");
            f.a(ADView.this, ex);
        } catch (Exception e) {
            Log.e("DALLERO", "<<<------ Exception on Ad : Error 15100 ------>>>");
            f.a(ADView.this, e);
        }

        // Created before getAdObject and setOrientation, because the video panel calls it while it
        // is being built.
        listener = new b() {
            @Override
            public void a(b.a action) {
                pendingAction = action;
            }
        };

        getAdObject();
        setOrientation(mOrientation);
    }

    @Override
    protected void onDestroy() {
        if (adVideo != null) {
            adVideo.b();
        }
        super.onDestroy();

        Intent interruptedIntent = new Intent("com.dallero.sdk.AdView.UNREGISTER");
        sendBroadcast(interruptedIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adVideo != null) {
            // Only a playing video is paused, and its position is noted in lastPosition.
            if (adVideo.getMediaPlayer() != null && adVideo.getMediaPlayer().isPlaying()) {
                lastPosition = adVideo.getMediaPlayer().getCurrentPosition();
                adVideo.getMediaPlayer().pause();
            }
        }

        if (adImage != null)
            isImageLoaded = adImage.b();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getAdObject();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAdObject = (com.dallero.sdk.a.a.a) savedInstanceState.getParcelable(KEY_AD_OBJECT);
            mOrientation = savedInstanceState.getInt(KEY_ORIENTATION);
            mAdType = savedInstanceState.getInt(KEY_AD_TYPE);
            isCloseEnable = savedInstanceState.getBoolean(KEY_CLOSE_ENABLE);
            // An existing video panel gets b() before setData builds a new panel from the restored
            // values.
            if (adVideo != null) adVideo.b();
            setData();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStopped) {
            if (adVideo != null) {
                if (adVideo.getMediaPlayer() != null && !adVideo.getMediaPlayer().isPlaying()) {
                    // Seeking to the current position resumes from the point where playback was
                    // paused.
                    adVideo.getMediaPlayer().seekTo(adVideo.getMediaPlayer().getCurrentPosition());
                    adVideo.getMediaPlayer().start();
                    adVideo.a();
                }
            }
        }
        if (currentState == 2) {
            if (!isImageLoaded)
                adImage.a();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four values are what onRestoreInstanceState reads back before it rebuilds the
        // panel.
        outState.putParcelable(KEY_AD_OBJECT, mAdObject);
        outState.putInt(KEY_ORIENTATION, mOrientation);
        outState.putInt(KEY_AD_TYPE, mAdType);
        outState.putBoolean(KEY_CLOSE_ENABLE, isCloseEnable);
        super.onSaveInstanceState(outState);
    }

    private boolean mIsFirstTime = false;
    private boolean isImageLoaded = false;

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (adVideo != null) {
            adVideo.a(7);
        }
    }
}

/*
 * Builds a full-screen frame holding an ImageView and the video view's close control, then fetches
 * the ad's image on a worker thread and hands the bitmap back to the UI thread through post. The
 * loading and loaded flags stop a repeated a() call from starting another download, and b() lets
 * the screen ask whether the image arrived. A failed download or undecodable data is logged
 * through f.a and leaves loaded false, so a later a() call tries again.
 */
package com.dallero.sdk.c.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallero.sdk.b.f;
import com.dallero.sdk.c.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The image ad view: loads the ad's image from its URL off the main thread and shows it filling the screen,
 * with the close control of the video view.
 */
public class a extends FrameLayout {
    private final int orientation;
    private final com.dallero.sdk.a.a.a ad;
    private final ImageView image;
    private boolean loading;
    private boolean loaded;

    public a(Context context, int orientation, com.dallero.sdk.a.a.a ad, boolean firstTime, b listener) {
        super(context);
        // The ad's orientation of 0 is replaced by the current configuration's; for example, 0 on
        // a device held in landscape stores ORIENTATION_LANDSCAPE.
        this.orientation = orientation != 0 ? orientation : context.getResources().getConfiguration().orientation;
        this.ad = ad;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        image = new ImageView(context);
        // FIT_XY stretches the image to the whole view, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setBackgroundColor(Color.DKGRAY);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image, so the close control draws on top of it in the top end corner.
        addView(com.dallero.sdk.c.d.a.close(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // When firstTime is false, nothing is fetched until a() is called.
        if (firstTime)
            a();
    }

    public int getOrienataion() {
        return orientation;
    }

    /** Whether the image has loaded. */
    public boolean b() {
        return loaded;
    }

    /** Loads the image, unless it is loading or has loaded. */
    public void a() {
        if (loading || loaded)
            return;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                // try-with-resources closes the stream whether decoding succeeds or throws.
                try (InputStream in = new URL(ad.j()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; turning that into an
                    // error sends both failures down the same path.
                    if (bitmap == null)
                        error = new IOException("not an image: " + ad.j());
                } catch (Exception ex) {
                    error = ex;
                }
                final Bitmap shown = bitmap;
                final Exception failed = error;
                // post runs the update on the UI thread, where the ImageView may be touched; the
                // flags are changed there as well, so a() always reads them on the same thread
                // that sets them.
                post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (shown != null) {
                            image.setImageBitmap(shown);
                            loaded = true;
                            Log.i("DALLERO", "image ad loaded: " + shown.getWidth() + "x" + shown.getHeight());
                        } else {
                            f.a(getContext(), failed);
                        }
                    }
                });
            }
        }).start();
    }
}

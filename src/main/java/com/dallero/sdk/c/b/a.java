package com.dallero.sdk.c.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallero.sdk.b.f;
import com.dallero.sdk.c.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The image ad view: loads the ad's image from its URL off the main thread and shows it filling the screen.
 */
public class a extends ImageView {
    private final int orientation;
    private final com.dallero.sdk.a.a.a ad;
    private final b listener;
    private boolean loading;
    private boolean loaded;

    public a(Context context, int orientation, com.dallero.sdk.a.a.a ad, boolean firstTime, b listener) {
        super(context);
        this.orientation = orientation != 0 ? orientation : context.getResources().getConfiguration().orientation;
        this.ad = ad;
        this.listener = listener;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setScaleType(ScaleType.FIT_XY);
        setBackgroundColor(Color.DKGRAY);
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
                Bitmap image = null;
                Exception error = null;
                try (InputStream in = new URL(ad.j()).openStream()) {
                    image = BitmapFactory.decodeStream(in);
                    if (image == null)
                        error = new IOException("not an image: " + ad.j());
                } catch (Exception ex) {
                    error = ex;
                }
                final Bitmap shown = image;
                final Exception failed = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (shown != null) {
                            setImageBitmap(shown);
                            loaded = true;
                            Log.i("DALLERO", "image ad loaded: " + shown.getWidth() + "x" + shown.getHeight());
                            listener.a(b.a.ImageLoaded);
                        } else {
                            f.a(getContext(), failed);
                            listener.a(b.a.ImageFailed);
                        }
                    }
                });
            }
        }).start();
    }
}

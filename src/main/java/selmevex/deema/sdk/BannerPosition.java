package selmevex.deema.sdk;

import android.view.Gravity;

/**
 * Where the banner's layout sits in its parent FrameLayout; position() is the gravity that
 * Banner.Builder.setBannerPosition gives the layout.
 */
public enum BannerPosition {
    TOP(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
    CENTER(Gravity.CENTER),
    BOTTOM(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    private final int gravity;

    BannerPosition(int gravity) {
        this.gravity = gravity;
    }

    public int position() {
        return gravity;
    }
}

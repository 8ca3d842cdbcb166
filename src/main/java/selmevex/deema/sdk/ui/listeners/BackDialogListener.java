package selmevex.deema.sdk.ui.listeners;

/**
 * The choice made in BackDialog: OK ends the video, Cancel goes on with it.
 */
public interface BackDialogListener {
    void onBackDialogCancelVideo();

    void onBackDialogContinueVideo();
}

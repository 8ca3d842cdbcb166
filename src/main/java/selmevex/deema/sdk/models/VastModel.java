package selmevex.deema.sdk.models;

import selmevex.deema.sdk.DialogConfig;

import java.io.Serializable;

/**
 * A parsed VAST ad: what the player needs to show it. It is saved to a file and put into the
 * player's intent, so it is Serializable.
 */
public class VastModel implements Serializable {

    private String pickedMediaFileURL;
    private boolean backDisabled;
    private boolean showDialog;
    private DialogConfig dialogConfig;

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public void setPickedMediaFileURL(String pickedMediaFileURL) {
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    public void setbackDisabled(boolean backDisabled) {
        this.backDisabled = backDisabled;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setDialogConfig(DialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig;
    }
}

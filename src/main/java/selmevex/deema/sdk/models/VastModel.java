package selmevex.deema.sdk.models;

import selmevex.deema.sdk.DialogConfig;

import java.io.Serializable;

/**
 * A parsed VAST ad: what the player needs to show it (the picked media file, the click-through,
 * the end card) and how the player behaves on back. It is saved to a file and put into the
 * player's intent, so it is Serializable.
 */
public class VastModel implements Serializable {

    private String pickedMediaFileURL;
    private String clickThrough;
    private VastResource endCard;
    private boolean backDisabled;
    private boolean showDialog;
    private DialogConfig dialogConfig;

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public void setPickedMediaFileURL(String pickedMediaFileURL) {
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public VastResource getEndCard() {
        return endCard;
    }

    public void setEndCard(VastResource endCard) {
        this.endCard = endCard;
    }

    public boolean isBackDisabled() {
        return backDisabled;
    }

    public void setbackDisabled(boolean backDisabled) {
        this.backDisabled = backDisabled;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public DialogConfig getDialogConfig() {
        return dialogConfig;
    }

    public void setDialogConfig(DialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig;
    }
}

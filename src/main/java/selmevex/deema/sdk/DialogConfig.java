package selmevex.deema.sdk;

import java.io.Serializable;

/**
 * The four texts of the back dialog shown during a video. It travels inside the VastModel that is
 * put into the player's intent, so it is Serializable.
 */
public class DialogConfig implements Serializable {

    private String title;
    private String description;
    private String okButtonText;
    private String cancelButtonText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOkButtonText() {
        return okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
}

package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * The outcome of a billing call as Unity reads it from the JSON: the status and, when the call
 * failed, the name of the store's error. Gson leaves out the fields that are null.
 */
public class IabResult {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED  = "FAILED";

    String status;
    String error;

    IabResult(String status, InAppError error) {
        this.status = status;
        this.error = error == null ? null : error.name();
    }
}

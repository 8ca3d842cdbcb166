package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabLoginStatus: the user logged in to the store, or why not. */
public class IabLoginResult extends IabResult {
    private IabLoginResult(String status, InAppError error) {
        super(status, error);
    }

    public static IabLoginResult createSuccess() {
        return new IabLoginResult(SUCCESS, null);
    }
    public static IabLoginResult createFailed(InAppError error) {
        return new IabLoginResult(FAILED, error);
    }
}

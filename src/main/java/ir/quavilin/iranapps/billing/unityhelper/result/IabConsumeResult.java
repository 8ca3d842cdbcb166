package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabConsumeStatus: consumed, not owned by the user, or failed with the store's error. */
public class IabConsumeResult extends IabResult {
    public static final String NOT_OWNED = "NOT_OWNED";

    private IabConsumeResult(String status, InAppError error) {
        super(status, error);
    }

    public static IabConsumeResult createSuccess() {
        return new IabConsumeResult(SUCCESS, null);
    }
    public static IabConsumeResult createNotOwned() {
        return new IabConsumeResult(NOT_OWNED, null);
    }
    public static IabConsumeResult createFailed(InAppError error) {
        return new IabConsumeResult(FAILED, error);
    }
}

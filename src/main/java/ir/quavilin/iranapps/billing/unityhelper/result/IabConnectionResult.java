/*
 * Builds the three connection outcomes through static factories. The private constructor keeps
 * status and error paired, so only FAILED carries an error name, while SUCCESS and CONNECTION_LOST
 * leave it null.
 */
package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabServiceConnectionStatus: connected, could not connect, or the connection was lost. */
public class IabConnectionResult extends IabResult {
    /**
     * A third status beside the inherited SUCCESS and FAILED.
     */
    public static final String CONNECTION_LOST = "CONNECTION_LOST";

    private IabConnectionResult(String status, InAppError error) {
        super(status, error);
    }

    public static IabConnectionResult createSuccess() {
        return new IabConnectionResult(SUCCESS, null);
    }
    public static IabConnectionResult createFailed(InAppError error) {
        return new IabConnectionResult(FAILED, error);
    }
    public static IabConnectionResult createConnectionLost() {
        return new IabConnectionResult(CONNECTION_LOST, null);
    }
}

// Stand-in for the IranApps store client library (not served): the answer of a login flow.
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface LoginListener {
    void onLoginSucceed();
    void onLoginFailed(InAppError inAppError);
}

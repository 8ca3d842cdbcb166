// Stand-in for the IranApps store client library (not served): a login flow. It turns the store
// screen's answer into success or failure for its listener.
package ir.quavilin.iranapps.billing.helper.util;

import android.app.Activity;

import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;

public class InAppLoginHelper {
    private LoginListener listener;

    InAppLoginHelper(LoginListener listener) {
        this.listener = listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    void onResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) listener.onLoginSucceed();
        else listener.onLoginFailed(InAppError.USER_CANCELED);
    }
}

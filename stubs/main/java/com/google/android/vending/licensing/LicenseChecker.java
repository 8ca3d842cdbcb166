// Stand-in for Google Play licensing's LicenseChecker and its server (not served). It always refuses:
// the policy gets NOT_LICENSED with no data, then the callback dontAllow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "licensing service stand-in: not licensed");
        policy.processServerResponse(Policy.NOT_LICENSED, null);
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}

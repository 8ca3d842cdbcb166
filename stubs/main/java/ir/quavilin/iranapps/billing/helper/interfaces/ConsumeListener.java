// Stand-in for the IranApps store client library (not served): the answer of a consume call.
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface ConsumeListener {
    void onConsumeSucceed();
    void onItemNotOwned();
    void onConsumeFailed(InAppError inAppError);
}

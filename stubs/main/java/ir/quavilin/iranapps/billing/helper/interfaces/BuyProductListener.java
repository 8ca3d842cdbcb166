// Stand-in for the IranApps store client library (not served): the answer of a buy flow.
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface BuyProductListener {
    void onBuyProductSucceed(PurchaseItem purchaseItem);
    void onBuyProductFailed(InAppError inAppError);
}

// Stand-in for the IranApps store client library (not served): the answer of a purchases query.
package ir.quavilin.iranapps.billing.helper.interfaces;

import java.util.ArrayList;

import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface PurchasesListener {
    void onGotPurchases(ArrayList<PurchaseData> purchases, String signatureBase64);
    void onFailedGettingPurchases(InAppError inAppError);
}

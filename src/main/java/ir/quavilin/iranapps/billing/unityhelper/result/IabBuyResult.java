package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabBuyProductStatus: the purchase made (its data and signature), or why none was. */
public class IabBuyResult extends IabResult {
    PurchaseItem purchase;

    private IabBuyResult(String status, InAppError error, PurchaseItem purchase) {
        super(status, error);
        this.purchase = purchase;
    }

    public static IabBuyResult createSuccess(PurchaseItem purchase) {
        return new IabBuyResult(SUCCESS, null, purchase);
    }
    public static IabBuyResult createFailed(InAppError error) {
        return new IabBuyResult(FAILED, error, null);
    }
}

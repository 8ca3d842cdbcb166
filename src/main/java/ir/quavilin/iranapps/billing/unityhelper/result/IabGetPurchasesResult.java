/*
 * Pairs a status with the purchase list and its signature. The factories keep them consistent: a
 * success has purchases and a signature but no error, and a failure has only the error name.
 */
package ir.quavilin.iranapps.billing.unityhelper.result;

import java.util.ArrayList;

import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabGetPurchasesStatus: the user's purchases with the store's signature of them, or the error. */
public class IabGetPurchasesResult extends IabResult {
    /**
     * Package-private with no getters, so these reach Unity only by serialization; both are null
     * on failure.
     */
    ArrayList<PurchaseData> purchases;
    String signature;

    private IabGetPurchasesResult(String status, InAppError error, ArrayList<PurchaseData> purchases, String signature) {
        super(status, error);
        this.purchases = purchases;
        this.signature = signature;
    }

    public static IabGetPurchasesResult createSuccess(ArrayList<PurchaseData> purchases, String signatureBase64) {
        return new IabGetPurchasesResult(SUCCESS, null, purchases, signatureBase64);
    }
    public static IabGetPurchasesResult createFailed(InAppError error) {
        return new IabGetPurchasesResult(FAILED, error, null, null);
    }
}

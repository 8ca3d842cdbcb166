// Stand-in for the IranApps store client library (not served): a purchase as the store records it.
package ir.quavilin.iranapps.billing.helper.model;

public class PurchaseData {
    public final String productId;
    public final String purchaseToken;
    public final String developerPayload;
    public final long purchaseTime;

    public PurchaseData(String productId, String purchaseToken, String developerPayload, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }
}

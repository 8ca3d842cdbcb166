// Stand-in for the IranApps store client library (not served): a purchase just made, with the store's signature of its data.
package ir.quavilin.iranapps.billing.helper.model;

public class PurchaseItem {
    public final PurchaseData purchaseData;
    public final String signature;

    public PurchaseItem(PurchaseData purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}

package ir.quavilin.iranapps.billing.unityhelper.result;

import java.util.ArrayList;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

/** Sent with OnIabGetSkuStatus: the details of the products asked for that the store has, or the error. */
public class IabGetSkuResult extends IabResult {
    ArrayList<Product> products;

    private IabGetSkuResult(String status, InAppError error, ArrayList<Product> products) {
        super(status, error);
        this.products = products;
    }

    public static IabGetSkuResult createSuccess(ArrayList<Product> products) {
        return new IabGetSkuResult(SUCCESS, null, products);
    }
    public static IabGetSkuResult createFailed(InAppError error) {
        return new IabGetSkuResult(FAILED, error, null);
    }
}

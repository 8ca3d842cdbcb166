// Stand-in for the IranApps store client library (not served): the answer of a product details query.
package ir.quavilin.iranapps.billing.helper.interfaces;

import java.util.ArrayList;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface SkuDetailListener {
    void onGotSkus(ArrayList<Product> products);
    void onFailedGettingSkus(InAppError inAppError);
}

// Stand-in for the IranApps store client library (not served): a buy flow. It turns the store
// screen's answer into the purchase (consumed first when asked) or a failure for its listener.
package ir.quavilin.iranapps.billing.helper.util;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.store.IranAppsStore;
import ir.quavilin.iranapps.billing.helper.store.StoreScreen;

public class BuyProductHelper {
    private final boolean consume;
    private BuyProductListener listener;

    BuyProductHelper(boolean consume, BuyProductListener listener) {
        this.consume = consume;
        this.listener = listener;
    }

    public void setListener(BuyProductListener listener) {
        this.listener = listener;
    }

    void onResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            listener.onBuyProductFailed(InAppError.USER_CANCELED);
            return;
        }
        PurchaseData purchase = new Gson().fromJson(data.getStringExtra(StoreScreen.PURCHASE_DATA), PurchaseData.class);
        if (consume) IranAppsStore.consume(purchase.purchaseToken);
        listener.onBuyProductSucceed(new PurchaseItem(purchase, data.getStringExtra(StoreScreen.SIGNATURE)));
    }
}

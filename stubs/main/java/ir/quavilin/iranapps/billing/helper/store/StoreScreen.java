// Stand-in for the IranApps store app's login and buy screen (the store can't be had). It answers at
// once as the stand-in store stands: a login is OK only if the store's user is logged in; a buy is OK,
// with the purchase's data and signature, only if the store sells. Otherwise the user backs out.
package ir.quavilin.iranapps.billing.helper.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

public class StoreScreen extends Activity {
    public static final String PRODUCT_ID = "productId";
    public static final String DEVELOPER_PAYLOAD = "developerPayload";
    public static final String PURCHASE_DATA = "purchaseData";
    public static final String SIGNATURE = "signature";

    /** The screen for a buy of the product, or for login when productId is null. */
    public static Intent newIntent(Context context, String productId, String developerPayload) {
        return new Intent().setClassName(IranAppsStore.PACKAGE, StoreScreen.class.getName()).putExtra(PRODUCT_ID, productId).putExtra(DEVELOPER_PAYLOAD, developerPayload);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(PRODUCT_ID);
        if (productId == null ? IranAppsStore.loggedIn : IranAppsStore.selling) {
            Intent result = new Intent();
            if (productId != null) {
                String data = new Gson().toJson(IranAppsStore.sell(productId, getIntent().getStringExtra(DEVELOPER_PAYLOAD)));
                result.putExtra(PURCHASE_DATA, data).putExtra(SIGNATURE, IranAppsStore.sign(data));
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }
}

// Stand-in for the IranApps store client library (not served): InAppHelper binds to the store's
// billing service (the stand-in IranAppsStore), makes the billing calls and opens the store's screen
// for login and buy. Like a bound service's, its answers come on the main thread. When the store is
// not installed on the device it can't connect.
package ir.quavilin.iranapps.billing.helper.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.quavilin.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.store.IranAppsStore;
import ir.quavilin.iranapps.billing.helper.store.StoreScreen;

public class InAppHelper {
    public interface InAppHelperListener {
        void onConnectedToIABService();
        void onCantConnectToIABService(InAppError inAppError);
        void onConnectionLost();
    }

    private static final int REQUEST_LOGIN = 0x1a01;
    private static final int REQUEST_BUY = 0x1a02;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final InAppHelperListener listener;
    private boolean connected;
    private BuyProductHelper buying;
    private InAppLoginHelper loggingIn;

    public InAppHelper(Activity activity, InAppHelperListener listener) {
        this.listener = listener;
        if (activity.getPackageManager().resolveActivity(StoreScreen.newIntent(activity, null, null), 0) == null) {
            main.post(() -> listener.onCantConnectToIABService(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE));
            return;
        }
        IranAppsStore.bound.add(this);
        main.post(() -> {
            connected = IranAppsStore.bound.contains(this);
            if (connected) listener.onConnectedToIABService();
        });
    }

    /** Called by the store when its billing service stops. */
    public void connectionLost() {
        connected = false;
        main.post(listener::onConnectionLost);
    }

    /** Unbinds from the store, unless the activity is only being recreated (a retained helper stays bound). */
    public void onActivityDestroy(Activity activity) {
        if (activity.isChangingConfigurations()) return;
        connected = false;
        IranAppsStore.bound.remove(this);
    }

    public boolean isConnectedToService() {
        return connected;
    }
    public boolean isBillingSupported() {
        return connected;
    }
    public boolean isUserLogin() {
        return IranAppsStore.loggedIn;
    }

    public void consumeProduct(String purchaseToken, ConsumeListener consumeListener) {
        boolean owned = IranAppsStore.consume(purchaseToken);
        main.post(owned ? consumeListener::onConsumeSucceed : consumeListener::onItemNotOwned);
    }
    public void getPurchases(PurchasesListener purchasesListener) {
        ArrayList<PurchaseData> purchases = new ArrayList<>(IranAppsStore.owned.values());
        String signature = IranAppsStore.sign(new Gson().toJson(purchases));
        main.post(() -> purchasesListener.onGotPurchases(purchases, signature));
    }
    public void getSkuDetails(ArrayList<String> productIds, SkuDetailListener skuDetailListener) {
        ArrayList<Product> products = new ArrayList<>();
        for (Product product : IranAppsStore.products) {
            if (productIds.contains(product.productId)) products.add(product);
        }
        main.post(() -> skuDetailListener.onGotSkus(products));
    }

    public BuyProductHelper buyProduct(Activity activity, String productId, String developerPayload, boolean consume,
                                       BuyProductListener buyProductListener) {
        buying = new BuyProductHelper(consume, buyProductListener);
        activity.startActivityForResult(StoreScreen.newIntent(activity, productId, developerPayload), REQUEST_BUY);
        return buying;
    }
    public InAppLoginHelper loginUser(Activity activity, LoginListener loginListener) {
        loggingIn = new InAppLoginHelper(loginListener);
        activity.startActivityForResult(StoreScreen.newIntent(activity, null, null), REQUEST_LOGIN);
        return loggingIn;
    }
    /** The store screen's answer, handed on by the activity that opened it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BUY && buying != null) buying.onResult(resultCode, data);
        if (requestCode == REQUEST_LOGIN && loggingIn != null) loggingIn.onResult(resultCode);
    }
}

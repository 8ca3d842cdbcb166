// Stands in for the Myket store app (package ir.mservices.market) and its in-app billing service,
// which answers IInAppBillingService for the apps that bind it. The store knows the products the
// host gave it (UnityHost.installMyket). It answers unpaid: nothing is owned and its purchase
// screen (PurchaseActivity) cancels, until a test's own call (sell) hands it a private key; from
// then on the screen sells known products, signing the purchase data with that key.
package ir.mservices.market;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static ir.mservices.market.IInAppBillingService.*;

public class InAppBillingService extends Service {
    public static final String PACKAGE = "ir.mservices.market";
    public static final String ACTION = "ir.mservices.market.InAppBillingService.BIND";

    private static final Map<String, String> products = new LinkedHashMap<>();   // productId -> details JSON
    private static final Map<String, String[]> owned = new LinkedHashMap<>();    // token -> {data, signature}
    private static PrivateKey seller;

    /** The store as installed: it knows the given products (details JSON with "productId"), owns nothing, sells nothing. */
    public static synchronized void install(String... details) throws JSONException {
        products.clear();
        owned.clear();
        seller = null;
        for (String json : details) products.put(new JSONObject(json).getString("productId"), json);
    }

    /** A test's own call: from now on the purchase screen sells, signing with the given key. */
    public static synchronized void sell(PrivateKey key) {
        seller = key;
    }

    /** The purchase screen's sale: {data, signature} of a new owned purchase, or null (unpaid store, unknown product). */
    static synchronized String[] sale(String packageName, String sku, String developerPayload) {
        if (seller == null || !products.containsKey(sku)) return null;
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "order." + token).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(seller);
            signer.update(data.getBytes());
            String signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
            owned.put(token, new String[] {data, signature});
            return new String[] {data, signature};
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle answer(int response) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, response);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
                    if (products.containsKey(sku)) details.add(products.get(sku));
                }
            }
            Bundle bundle = answer(RESPONSE_OK);
            bundle.putStringArrayList(DETAILS_LIST, details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent().setClassName(PACKAGE, PurchaseActivity.class.getName())
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle bundle = answer(RESPONSE_OK);
            bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (String[] purchase : owned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle bundle = answer(RESPONSE_OK);
            bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
            bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                return owned.remove(purchaseToken) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

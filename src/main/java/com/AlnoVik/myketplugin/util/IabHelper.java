/*
 * Wraps the store's billing service for the "inapp" item type. startSetup binds the service and
 * stores its interface in service, which every later call reads, so setup must have reported
 * success before the other methods are used. A purchase leaves through launchPurchaseFlow, which
 * remembers its request code and listener. It comes back through handleActivityResult, which
 * clears them and verifies the returned data. Queries and consumes each run their blocking store
 * calls on a new thread and post the listener call back through mainHandler, and data whose
 * signature check fails never becomes a Purchase.
 */
package com.AlnoVik.myketplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.AlnoVik.myketplugin.Security;

import ir.mservices.market.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import static ir.mservices.market.IInAppBillingService.BUY_INTENT;
import static ir.mservices.market.IInAppBillingService.DETAILS_LIST;
import static ir.mservices.market.IInAppBillingService.INAPP_CONTINUATION_TOKEN;
import static ir.mservices.market.IInAppBillingService.INAPP_DATA_SIGNATURE;
import static ir.mservices.market.IInAppBillingService.INAPP_DATA_SIGNATURE_LIST;
import static ir.mservices.market.IInAppBillingService.INAPP_PURCHASE_DATA;
import static ir.mservices.market.IInAppBillingService.INAPP_PURCHASE_DATA_LIST;
import static ir.mservices.market.IInAppBillingService.ITEM_ID_LIST;
import static ir.mservices.market.IInAppBillingService.RESPONSE_BILLING_UNAVAILABLE;
import static ir.mservices.market.IInAppBillingService.RESPONSE_CODE;
import static ir.mservices.market.IInAppBillingService.RESPONSE_ERROR;
import static ir.mservices.market.IInAppBillingService.RESPONSE_OK;
import static ir.mservices.market.IInAppBillingService.RESPONSE_USER_CANCELED;

/**
 * The plug-ins' billing helper: binds the Myket store's in-app billing service (billing interface
 * version 3), queries products and purchases, opens the store's purchase screen and consumes
 * purchases. Purchase data is accepted only when Security.verifyPurchase confirms its signature
 * with the app's public key. Store calls of the *Async methods run off the main thread; every
 * listener is called on the main thread.
 */
public class IabHelper {
    /**
     * Package the bind intent is restricted to, so only that package's service can resolve
     * BIND_ACTION.
     */
    private static final String STORE_PACKAGE = "ir.mservices.market";
    private static final String BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND";
    /**
     * Billing interface version passed as the first argument of every store call this helper
     * makes.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type this helper ever sends, so subscriptions are never queried, bought or
     * consumed here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String publicKey;
    /**
     * Handler on the main looper; the query and consume worker threads post their listener calls
     * through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the connection callbacks write it while the query and consume worker
     * threads read it; null before connection, after a disconnect and after dispose.
     */
    private volatile IInAppBillingService service;
    /**
     * Kept only when bindService succeeded, so dispose unbinds only a connection that was actually
     * made.
     */
    private ServiceConnection connection;
    private boolean debugLog;
    private String debugTag = "IabHelper";
    /**
     * Request code and listener of the purchase in flight; handleActivityResult matches the code
     * and clears the listener, so each purchase result is delivered at most once.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept rather than the caller's, and it serves binding, the
        // package name and the package manager lookup.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    private void log(String msg) {
        if (debugLog) Log.d(debugTag, "IabHelper: " + msg);
    }

    /**
     * Binds the store's billing service and asks whether it supports in-app billing. Without the
     * store on the device the listener hears "billing unavailable" at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Explicit intent made of the bind action plus the store package.
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        ServiceConnection bound = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Turns the binder into the billing interface; every later store call goes through
                // this proxy.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                // Any exception from the support check is reported as RESPONSE_ERROR instead of
                // escaping the connection callback.
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = RESPONSE_ERROR;
                }
                log("setup finished: " + response);
                // Only RESPONSE_OK counts as supported; any other code reaches the listener
                // unchanged inside the IabResult.
                listener.onIabSetupFinished(new IabResult(response, response == RESPONSE_OK ? "Setup successful" : "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With service null, launchPurchaseFlow throws IllegalStateException until the
                // system reconnects; reconnection runs onServiceConnected again, which calls the
                // setup listener a second time.
                service = null;
            }
        };
        // queryIntentServices first checks that some service answers the intent; an empty list or
        // a failed bind ends setup at once and the connection is not kept.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, bound, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
            return;
        }
        connection = bound;
    }

    /** Unbinds the store's service; the helper can't be used after this. */
    public void dispose() {
        // Clearing purchaseListener makes a late purchase result fall through
        // handleActivityResult, which then returns false.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for the product; its answer comes back to the activity's
     * onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Before setup connected or after dispose this throws instead of answering through the
        // listener.
        if (service == null) throw new IllegalStateException("Billing service is not connected");
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == RESPONSE_OK) {
                // Stored only once the store answered OK, so a refused request leaves the
                // previously pending purchase in place.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                PendingIntent screen = buy.getParcelable(BUY_INTENT);
                // The store's screen reports back to the activity's onActivityResult under this
                // request code.
                act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK code and an exception both reach the listener at once, on the calling
            // thread, with a null purchase.
            failure = new IabResult(response, "Unable to buy " + sku);
        } catch (Exception e) {
            failure = new IabResult(RESPONSE_ERROR, "Unable to buy " + sku + ": " + e);
        }
        log(failure.toString());
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's answer to launchPurchaseFlow's request code (false for any other
     * request): the purchase, if its signature is verified, goes to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no purchase pending, is left for the caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code is not
        // delivered twice.
        purchaseListener = null;
        // A missing code extra counts as OK, leaving the decision to resultCode; no data at all is
        // an error. For example, RESULT_CANCELED with no code extra gives response 0, which the
        // failure branch turns into RESPONSE_USER_CANCELED.
        int response = data == null ? RESPONSE_ERROR : data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
        Purchase purchase = null;
        IabResult result;
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // Any non-OK code from the store is passed on unchanged.
            result = new IabResult(response == RESPONSE_OK ? RESPONSE_USER_CANCELED : response, "Purchase not made (result " + resultCode + ")");
        } else {
            String json = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // Failed verification and unparsable JSON both leave purchase null and yield
            // RESPONSE_ERROR.
            if (Security.verifyPurchase(publicKey, json, signature)) purchase = parse(json, signature);
            result = purchase == null ? new IabResult(RESPONSE_ERROR, "Purchase data not verified")
                    : new IabResult(RESPONSE_OK, "Purchase successful");
        }
        log(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Returns null instead of throwing, so malformed purchase JSON is handled like unverified
     * data.
     */
    private static Purchase parse(String json, String signature) {
        try {
            return new Purchase(ITEM_TYPE_INAPP, json, signature);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Owned purchases only; no product details are requested.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned purchases (those whose signature is verified) and, if asked, the details
     * of the given products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Every call starts its own thread and fills its own Inventory, and nothing orders
        // overlapping queries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Any exception from a store call or from JSON parsing becomes RESPONSE_ERROR,
                    // yet the listener still receives the Inventory with whatever was added before
                    // the failure.
                    result = queryInventory(inventory, querySkuDetails, moreSkus);
                } catch (Exception e) {
                    result = new IabResult(RESPONSE_ERROR, "Error refreshing inventory: " + e);
                }
                log(result.toString());
                final IabResult finished = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finished, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus) throws Exception {
        String token = null;
        // Pages through owned purchases. The first call passes a null token and each later call
        // passes the previous page's continuation token, until that token is null or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
            // A failed page ends the query with the store's code, and purchases from earlier pages
            // stay in inventory.
            if (owned.getInt(RESPONSE_CODE) != RESPONSE_OK) return new IabResult(owned.getInt(RESPONSE_CODE), "Error querying owned items");
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The data and signature lists are read at the same index, so entry i of one belongs
            // with entry i of the other.
            for (int i = 0; i < data.size(); i++) {
                if (Security.verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
                    // Keyed by product id, so a later entry for the same product replaces an
                    // earlier one.
                    inventory.purchases.put(purchase.getSku(), purchase);
                } else {
                    log("purchase not verified, left out: " + data.get(i));
                }
            }
            token = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(token));
        // Details are fetched only when asked for and at least one product id is given; owned
        // purchases are always queried first.
        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            Bundle asked = new Bundle();
            // Copied into an ArrayList because putStringArrayList accepts only that type.
            asked.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
            Bundle found = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, asked);
            if (found.getInt(RESPONSE_CODE) != RESPONSE_OK) return new IabResult(found.getInt(RESPONSE_CODE), "Error querying product details");
            // Each details JSON must carry productId, or SkuDetails throws and the whole query
            // reports an error.
            for (String json : found.getStringArrayList(DETAILS_LIST)) {
                SkuDetails details = new SkuDetails(json);
                inventory.skus.put(details.getSku(), details);
            }
        }
        return new IabResult(RESPONSE_OK, "Inventory refresh successful");
    }

    /**
     * Wrapped in a one-element list; the listener gets that purchase and its single result.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /** Consumes each purchase by its token, then calls the listener given with the results. */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener single, final OnConsumeMultiFinishedListener multi) {
        // Purchases are consumed one after another on one new thread. A failure of one, exceptions
        // included, becomes its result and does not stop the rest.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        // Consumption goes by purchase token, not by product id.
                        response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    } catch (Exception e) {
                        response = RESPONSE_ERROR;
                    }
                    // Results are appended in the order of purchases, so results.get(i) belongs to
                    // purchases.get(i).
                    results.add(new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Error consuming ") + purchase.getSku()));
                    log(results.get(results.size() - 1).toString());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each public overload passes one listener and null for the other, so only
                        // the matching callback runs.
                        if (single != null) single.onConsumeFinished(purchases.get(0), results.get(0));
                        if (multi != null) multi.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }
}

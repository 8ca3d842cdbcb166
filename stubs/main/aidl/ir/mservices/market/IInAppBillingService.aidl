// Stands in for the Myket store's in-app billing interface (version 3): the store's billing service
// implements it, the plug-ins' IabHelper calls it through the bound service. Its answers: Bundles
// under the keys below, with a response code (RESPONSE_*) under RESPONSE_CODE.
package ir.mservices.market;

import android.os.Bundle;

interface IInAppBillingService {
    const int RESPONSE_OK = 0;
    const int RESPONSE_USER_CANCELED = 1;
    const int RESPONSE_BILLING_UNAVAILABLE = 3;
    const int RESPONSE_ERROR = 6;
    const int RESPONSE_ITEM_NOT_OWNED = 8;

    const String RESPONSE_CODE = "RESPONSE_CODE";
    const String ITEM_ID_LIST = "ITEM_ID_LIST";
    const String DETAILS_LIST = "DETAILS_LIST";
    const String BUY_INTENT = "BUY_INTENT";
    const String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    const String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    const String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    // the extras of the purchase screen's result
    const String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    const String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int isBillingSupported(int apiVersion, String packageName, String type);
    // skusBundle: the product ids under ITEM_ID_LIST; answers their details JSON under DETAILS_LIST
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);
    // answers the PendingIntent of the store's purchase screen under BUY_INTENT
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
    // answers the owned purchases: ids, data JSON and signatures; more under INAPP_CONTINUATION_TOKEN
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}

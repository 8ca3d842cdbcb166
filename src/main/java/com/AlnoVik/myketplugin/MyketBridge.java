/*
 * Static bridge between Unity script calls and the in-app billing helper, sending results back
 * with UnitySendMessage to the game object named by UnityGameObject. Init must run first: it
 * creates the shared IabHelper and, once setup succeeds, sets initialized, which GetItemDetails
 * requires. GetItemDetails fills the cached inventory that ConsumePurchase searches by token, and
 * a verified purchase made through UnityProxyActivity is added there too. Purchases run in that
 * proxy activity, which reports back through OnPurchaseItem, and only one purchase can be in
 * progress at a time.
 */
package com.AlnoVik.myketplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Inventory;
import com.AlnoVik.myketplugin.util.Purchase;
import com.AlnoVik.myketplugin.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyketBridge {
    private static final String UnityGameObject = "MyketHandle";
    /**
     * Put in front of an error text so Unity can tell it from the normal JSON or numeric reply.
     */
    private static final String ErrorResponce = "Error ";
    private static final String TAG="Unity";

    /**
     * Created lazily by GetInventory and set back to null after a failed query, so the next use
     * starts from an empty inventory.
     */
    private static BetterInventory m_inventory;
    /**
     * Set by PurchaseItem and cleared only in OnPurchaseItem; while it is set, further
     * PurchaseItem calls are ignored.
     */
    private static boolean isPurchasing=false;
    private static boolean initialized = false;
    private static boolean isInitializing = false;
    /**
     * Stored by Init and used for the setup-failure toast and by ShowInstallDialog; null until
     * Init runs.
     */
    private static Activity myActivity;
    private static String myPublicKey = "";
    private static IabHelper mHelper;
    private static boolean EnableToast=false;
    private static boolean EnableLog=false;

    public static Activity GetMainActivity(){
        return myActivity;
    }

    public static boolean GetEnableLog(){
        return EnableLog;
    }

    public static BetterInventory GetInventory(){
        if(m_inventory==null)
        {
            m_inventory=new BetterInventory();
        }
        return m_inventory;
    }

    public static String GetPublicKey() {
        return myPublicKey;
    }

    public static IabHelper GetRalreRex(){
        return mHelper;
    }

    public static boolean IsInitialized() {
        return initialized;
    }

    public static boolean IsInitializing() {
        return isInitializing;
    }

    public static void Init(Activity activity, String publicKey,boolean EnableToast,boolean EnableLog) {
        // The toast and log flags are stored before the guards, so a repeated call still changes
        // them even though setup runs only once.
        MyketBridge.EnableLog=EnableLog;
        MyketBridge.EnableToast=EnableToast;
        if (IsInitialized()) return;
        if (IsInitializing()) return;
        // Set before the asynchronous setup starts, so a second call made while setup is still
        // running returns at the guard above.
        isInitializing = true;
        myActivity = activity;
        myPublicKey = publicKey;
        mHelper = new IabHelper(activity, publicKey);
        mHelper.enableDebugLogging(EnableLog, "Unity");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Ignores a late repeat of the callback once setup has already succeeded.
                if (initialized) return;

                // Both failure and success pass the numeric response code to Unity as a string.
                if (!result.isSuccess()) {
                    Logger.log(TAG,"Problem setting up In-app Billing: " + result);
                    if(MyketBridge.EnableToast) {
                        Toast.makeText(myActivity, "لطفا آخرین نسخه برنامه مایکت را نصب کنید.\n" + result.getResponse(), Toast.LENGTH_LONG).show();
                    }
                    UnityPlayer.UnitySendMessage(UnityGameObject, "OnInitializationFailure", Integer.toString(result.getResponse()));
                } else {
                    UnityPlayer.UnitySendMessage(UnityGameObject, "OnInitializationSuccess", Integer.toString(result.getResponse()));
                    initialized = true;
                    Logger.log(TAG,"onIabSetupFinished");
                }
            }
        });
    }

    /**
     * Releases the billing helper and clears the reference, so GetRalreRex returns null
     * afterwards.
     */
    public static void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Always launches an in-app purchase; the result comes later through OnPurchaseItem.
     */
    public static void PurchaseItem(String sku,String developerPayload) {
        if (isPurchasing) return;
        isPurchasing = true;
        startProxyPurchaseActivity(sku, true, developerPayload);
    }

    /**
     * Called from UnityProxyActivity.onDestroy. It clears the purchase guard first, so the guard
     * is freed even if building the message fails, then packs the five values into one JSON
     * object, e.g. {"responseCode":0,"resultCode":-1,...}.
     */
    public static void OnPurchaseItem(int responseCode, int resultCode, String purchaseData, String dataSignature, boolean verificationResult) {
        isPurchasing = false;
        try {
            JSONObject json = new JSONObject();
            json.put("responseCode", responseCode);
            json.put("resultCode", resultCode);
            json.put("purchaseData", purchaseData);
            json.put("dataSignature", dataSignature);
            json.put("verificationResult", verificationResult);
            UnityPlayer.UnitySendMessage(UnityGameObject, "OnPurchaseItem", json.toString());
        } catch (Exception e) {
            Logger.log(TAG,"MyketNative: " + e.getMessage());
            UnityPlayer.UnitySendMessage(UnityGameObject, "OnPurchaseItem", ErrorResponce + e.getMessage());
        }
    }

    /**
     * Consumes a purchase only if its token is already in the cached inventory, which
     * GetItemDetails or a verified purchase fills; the first purchase with an equal token is used.
     */
    public static void ConsumePurchase(String token) {
        try {
            Purchase purchase = null;
            for (Purchase p : GetInventory().getAllPurchases()) {
                if (p.getToken().equals(token)) {purchase = p;break;}
            }
            if (purchase == null) {
                UnityPlayer.UnitySendMessage(UnityGameObject, "OnConsumePurchase", ErrorResponce + "Item not found");
                return;
            }
            // Only the response code of the consume is sent to Unity.
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    UnityPlayer.UnitySendMessage(UnityGameObject, "OnConsumePurchase", Integer.toString(result.getResponse()));
                }
            });
        } catch (Exception e) {
            Logger.log(TAG,"MyketNative: " + e.getMessage());
            UnityPlayer.UnitySendMessage(UnityGameObject, "OnConsumePurchase", ErrorResponce + e.getMessage());
        }
    }

    /**
     * Queries details and owned purchases for the given SKUs and sends Unity a JSON array with one
     * object for each SKU that has details. Each object holds a "details" object and, if the SKU
     * is owned, a "purchase" object. For example, asking for three SKUs where one is unknown gives
     * an array of two.
     */
    public static void GetItemDetails(final String... skuList) {
        if (!initialized) {
            UnityPlayer.UnitySendMessage(UnityGameObject, "OnGetItemDetails", ErrorResponce + "NotInitialized");
            return;
        }
        mHelper.queryInventoryAsync(true, new ArrayList<>(Arrays.asList(skuList)), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                // On failure the cached inventory is dropped; response code 6 is reported by its
                // number, and any other failure by its message text.
                if (result.isFailure()) {
                    m_inventory = null;
                    if (result.getResponse() == 6) {
                        UnityPlayer.UnitySendMessage(UnityGameObject, "OnGetItemDetails", ErrorResponce + result.getResponse());
                    } else {
                        UnityPlayer.UnitySendMessage(UnityGameObject, "OnGetItemDetails", ErrorResponce + result.getMessage());
                    }
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                // Walks the requested SKUs in their given order, not in the order of the query
                // result.
                for (int i = 0; i < skuList.length; i++) {
                    try {
                        JSONObject json = new JSONObject();
                        SkuDetails details = inventory.getSkuDetails(skuList[i]);
                        if (details != null) {
                            // The details text, minus its "SkuDetails:" prefix, is parsed as JSON;
                            // the details and any purchase are also cached for ConsumePurchase.
                            json.put("details", new JSONObject(details.toString().replace("SkuDetails:", "")));
                            GetInventory().addSkuDetails(details);
                            Purchase purchase = inventory.getPurchase(skuList[i]);
                            if (purchase != null) {
                                json.put("purchase", new JSONObject(PurePurchaseJson(purchase.toString())));
                                GetInventory().addPurchase(purchase);
                            }
                            jsonArray.put(json);
                        }
                    } catch (Exception ex) {
                        // One bad entry discards the whole reply: the cache is dropped and only an
                        // error string is sent.
                        Logger.log(TAG,"MyketNative: onQueryInventory: " + ex.getMessage());
                        m_inventory = null;
                        UnityPlayer.UnitySendMessage(UnityGameObject, "OnGetItemDetails", ErrorResponce + ex.getMessage());
                        return;
                    }
                }
                UnityPlayer.UnitySendMessage(UnityGameObject, "OnGetItemDetails", jsonArray.toString());
            }
        });
    }

    // Drops the "PurchaseInfo(type=...):" prefix that Purchase.toString() puts before the JSON.
    private static String PurePurchaseJson(String s) {
        // Skips past the two characters of the marker, e.g. "PurchaseInfo(type=inapp):{"a":1}"
        // gives {"a":1}; if the marker is missing, indexOf gives -1 and only the first character
        // is cut.
        return s.substring(s.indexOf("):") + 2, s.length());
    }

    /**
     * Starts UnityProxyActivity from Unity's current activity with the SKU, item type and payload
     * as extras; that activity runs the purchase and reports back. If the start fails, Unity gets
     * an error on the same OnPurchaseItem callback.
     */
    private static void startProxyPurchaseActivity(String sku, boolean inApp, String developerPayload) {
        Logger.log(TAG,"startProxyPurchaseActivity()");
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
        intent.putExtra("sku", sku);
        intent.putExtra("inapp", inApp);
        intent.putExtra("developerPayload", developerPayload);
        try {
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e) {
            Logger.log(TAG,"MyketNative: " + e.getMessage());
            UnityPlayer.UnitySendMessage(UnityGameObject, "OnPurchaseItem", ErrorResponce + e.getMessage());
        }
    }

    /**
     * Needs Init to have stored myActivity. The positive button opens the fixed web address with
     * ACTION_VIEW; the negative button does nothing beyond the dialog's own dismissal.
     */
    public static void ShowInstallDialog() {
        new AlertDialog.Builder(myActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Install Myket")
                .setMessage("شما باید برنامه مایکت را نصب کنید")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse("http://www.myket.ir"));
                        myActivity.startActivity(myIntent);
                    }

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}

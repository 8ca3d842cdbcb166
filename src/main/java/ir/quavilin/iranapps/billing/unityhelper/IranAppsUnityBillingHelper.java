/*
 * Singleton bridge between Unity scripts and InAppHelper. setupInAppBilling creates an InAppHelper
 * with this object as listener. The active flag turns true only when onConnectedToIABService fires
 * and false on a failed or lost connection or dispose. While it is false, every request method
 * returns PREMATURE_RETURN_HELPER_NOT_INSTANTIATED. Requests return an int code immediately, and
 * their outcomes arrive later as Gson JSON sent with UnitySendMessage to one game object, under
 * per-operation callback names. Buy and login go through IranAppsBillingActivity, which reports
 * back via getInstance, while consume, purchase and SKU queries call the helper directly with this
 * as listener.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import android.app.Activity;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.quavilin.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;
import ir.quavilin.iranapps.billing.unityhelper.result.IabBuyResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabConnectionResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabConsumeResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabGetPurchasesResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabGetSkuResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabLoginResult;

import java.util.ArrayList;
import java.util.Arrays;

public class IranAppsUnityBillingHelper implements InAppHelper.InAppHelperListener, ConsumeListener, PurchasesListener,
        SkuDetailListener {

    // Prematurely return code
    public static final int PREMATURE_RETURN_OK                             = 0;
    /**
     * Returned by request methods while not active.
     */
    public static final int PREMATURE_RETURN_HELPER_NOT_INSTANTIATED        = -1;
    /**
     * Returned by setupInAppBilling when a connection is already active.
     */
    public static final int PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED    = -4;


    /**
     * Unity delivers every message to the scene object with this name, calling the method named by
     * the CALLBACK_ constant.
     */
    public static final String GAME_OBJECT                                  = "IabGameObject";

    public static final String CALLBACK_IAB_SERVICE_CONNECTION              = "OnIabServiceConnectionStatus";
    public static final String CALLBACK_BUY_PRODUCT_STATUS                  = "OnIabBuyProductStatus";
    public static final String CALLBACK_LOGIN_STATUS                        = "OnIabLoginStatus";
    public static final String CALLBACK_CONSUME_STATUS                      = "OnIabConsumeStatus";
    public static final String CALLBACK_GET_PURCHASES_STATUS                = "OnIabGetPurchasesStatus";
    public static final String CALLBACK_GET_SKU_STATUS                      = "OnIabGetSkuStatus";

    // Instance
    private static IranAppsUnityBillingHelper instance;

    /**
     * Refreshed from UnityPlayer.currentActivity on every getInstance call.
     */
    public Activity gamesActivity;

    /**
     * Created together with the instance and nulled in dispose.
     */
    private static  Gson    gson;
    private        boolean active;
    private InAppHelper helper;

    /**
     * Lazily creates the instance and its Gson. After dispose clears both, the next call starts
     * over with active false.
     */
    public static IranAppsUnityBillingHelper getInstance() {
        if (instance == null) {
            gson = new Gson();
            instance = new IranAppsUnityBillingHelper();
        }
        instance.gamesActivity = UnityPlayer.currentActivity;
        return instance;
    }
    protected void setActive() {
        active = true;
    }
    protected void setInactive() {
        active=false;
    }
    public boolean isActive() { return active; }

    // Initialize
    public int setupInAppBilling() {
        if (!isActive()) {
            helper = new InAppHelper(gamesActivity, this);
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED;
        }
    }
    /**
     * Does nothing unless active. Any exception from onActivityDestroy is swallowed, but it skips
     * the remaining clearing steps.
     */
    public void dispose() {

        if (isActive()) {
            setInactive();

            try {
                // Dispose singleton instance
                if (helper != null) {
                    helper.onActivityDestroy(gamesActivity);
                    helper = null;
                }
                gson = null;
                if (instance != null) {
                    instance.gamesActivity = null;
                    instance = null;
                }
            }
            catch (Exception ignore) {
            }
        }
    }

    // Methods to be called by Unity
    public int buyProduct(String productId, String developerPayload, boolean consumeAfterPurchase) {
        if (isActive()) {
            gamesActivity.startActivity(IranAppsBillingActivity.newBuyIntent(gamesActivity, productId, developerPayload, consumeAfterPurchase));
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }
    public int consumeProduct(String purchaseToken) {
        if (isActive()) {
            helper.consumeProduct(purchaseToken, this);
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }
    public int getPurchases() {
        if (isActive()) {
            helper.getPurchases(this);
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }
    public int getSkuDetails(String productIdsCommaSeparatedList) {
        if (isActive()) {
            // The input is split on commas without trimming, so "a, b" gives "a" and " b".
            // Trailing empty pieces are dropped, so "a,b," gives "a" and "b", while "" gives one
            // empty id.
            String[] productIdsArray = productIdsCommaSeparatedList.split(",");
            // Copied into a new ArrayList because Arrays.asList returns a fixed-size List, not an
            // ArrayList.
            helper.getSkuDetails(new ArrayList<>(Arrays.asList(productIdsArray)), this);
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }
    public boolean isBillingSupported() {
        // The short-circuit keeps helper from being touched while inactive.
        return isActive() && helper.isBillingSupported();
    }
    public boolean isConnectedToService() {
        return isActive() && helper.isConnectedToService();
    }
    public int loginUser() {
        if (isActive()) {
            gamesActivity.startActivity(IranAppsBillingActivity.newLoginIntent(gamesActivity));
            return PREMATURE_RETURN_OK;
        }
        else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }
    /**
     * Returns 0 when logged in, 2 when not, 4 if the helper throws, and -1 when inactive or with
     * no helper.
     */
    public int isUserLoggedIn() {
        if (helper != null && isActive()) {
            try {
                return helper.isUserLogin() ? 0 : 2;
            } catch (Exception exc) {
                return 4;
            }
        }
        else
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
    }

    // Billing helper listener
    public void onConnectedToIABService() {
        // The only place active becomes true, which enables every request method.
        setActive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION,gson.toJson(IabConnectionResult.createSuccess()));
    }
    public void onCantConnectToIABService(InAppError inAppError) {
        setInactive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, gson.toJson(IabConnectionResult.createFailed(inAppError)));
    }
    public void onConnectionLost() {
        // Later requests return -1 until setupInAppBilling builds a new helper and it connects.
        setInactive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, gson.toJson(IabConnectionResult.createConnectionLost()));
    }

    // IranApps solution
    public void onBuyProductSucceed(PurchaseItem purchaseItem) {
        // Buy and login results are forwarded without checking active.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, gson.toJson(IabBuyResult.createSuccess(purchaseItem)));
    }
    public void onBuyProductFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, gson.toJson(IabBuyResult.createFailed(inAppError)));
    }
    public void onLoginSucceed() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, gson.toJson(IabLoginResult.createSuccess()));
    }
    public void onLoginFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, gson.toJson(IabLoginResult.createFailed(inAppError)));

    }
    public void onConsumeSucceed() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createSuccess()));
    }
    public void onItemNotOwned() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createNotOwned()));
    }
    public void onConsumeFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createFailed(inAppError)));
    }
    public void onGotPurchases(ArrayList<PurchaseData> purchases, String signatureBase64) {
        // The signature string is passed through unchanged into the JSON result.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, gson.toJson(IabGetPurchasesResult.createSuccess(purchases, signatureBase64)));
    }
    public void onFailedGettingPurchases(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, gson.toJson(IabGetPurchasesResult.createFailed(inAppError)));
    }
    public void onGotSkus(ArrayList<Product> products) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, gson.toJson(IabGetSkuResult.createSuccess(products)));
    }
    public void onFailedGettingSkus(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, gson.toJson(IabGetSkuResult.createFailed(inAppError)));
    }
}

/*
 * Runs a single billing operation, either a purchase or a login, inside its own activity. Callers
 * build the launching intent with the static factories. onCreate reads the operation and purchase
 * parameters from the intent, or from saved state after recreation. createHelper then takes an
 * InAppHelper from a retained fragment, or creates it there, so it outlives configuration changes.
 * When the helper reports a connection, onConnectedToIABService starts the buy or login and stores
 * the resulting helper in that fragment, so a recreated activity can re-register as its listener.
 * Every outcome, including a failed or lost connection, is forwarded to the
 * IranAppsUnityBillingHelper singleton, and the activity then finishes.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.BuyProductHelper;
import ir.quavilin.iranapps.billing.helper.util.ConsumeHelper;
import ir.quavilin.iranapps.billing.helper.util.GetPurchasesHelper;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;
import ir.quavilin.iranapps.billing.helper.util.InAppLoginHelper;
import ir.quavilin.iranapps.billing.helper.util.SkuDetailGetter;

public class IranAppsBillingActivity extends FragmentActivity implements InAppHelper.InAppHelperListener,
        BuyProductListener, LoginListener {

    public static final String LOG_TAG                      = "IAIABA";

    /**
     * Tag for looking up the retained InAppHolderFragment again after the activity is recreated.
     */
    private static final String RETAIN_FRAGMENT_TAG         = "InAppHolderFragmentTag";

    /**
     * The only two accepted operation values; onCreate throws for any other value from the intent.
     */
    public static final String OPERATION_LOGIN              = "OPERATION_LOGIN";
    public static final String OPERATION_BUY                = "OPERATION_BUY";

    /**
     * These keys serve both the launching intent's extras and the saved instance state bundle.
     */
    public static final String BUNDLE_KEY_OPERATION         = "IAB_OPERATION";
    public static final String BUNDLE_KEY_CONSUMABLE        = "CONSUMABLE";
    public static final String BUNDLE_KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BUNDLE_KEY_PRODUCT_ID        = "PRODUCT_ID";

    /**
     * Either created fresh in createHelper or taken back from the retained fragment.
     */
    protected InAppHelper       inAppHelper;
    protected InAppHolderFragment holderFragment;

    /**
     * Drives which branch runs in the connection and failure callbacks; any value other than
     * OPERATION_BUY is handled as a login.
     */
    String operation;

    // Used for buy operation
    String productId;
    boolean consumable;
    String developerPayload;

    /**
     * The consumable flag is passed unchanged to InAppHelper.buyProduct once the service connects.
     */
    public static Intent newBuyIntent(Context context, String productId, String developerPayload, boolean consumable) {
        Intent intent = new Intent(context, IranAppsBillingActivity.class);
        intent.putExtra(BUNDLE_KEY_OPERATION, OPERATION_BUY);
        intent.putExtra(BUNDLE_KEY_PRODUCT_ID, productId);
        intent.putExtra(BUNDLE_KEY_DEVELOPER_PAYLOAD, developerPayload);
        intent.putExtra(BUNDLE_KEY_CONSUMABLE, consumable);
        return intent;
    }
    /**
     * Carries only the operation, so productId and developerPayload stay null and consumable stays
     * false.
     */
    public static Intent newLoginIntent(Context context) {
        Intent intent = new Intent(context, IranAppsBillingActivity.class);
        intent.putExtra(BUNDLE_KEY_OPERATION, OPERATION_LOGIN);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "1");
        // A null bundle means a first launch, so parameters come from the intent; otherwise they
        // come from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {

            Log.i(LOG_TAG, "2");
            operation = getIntent().getExtras().getString(BUNDLE_KEY_OPERATION);

            // A missing operation becomes the literal "null" because switching on a null String
            // throws NullPointerException. It therefore falls to the default branch and fails with
            // "Operation not supported: null".
            if (operation == null)
                operation = "null";

            switch (operation) {
                case OPERATION_BUY:
                    Log.i(LOG_TAG, "3");
                    productId           = getIntent().getExtras().getString(BUNDLE_KEY_PRODUCT_ID);
                    developerPayload    = getIntent().getExtras().getString(BUNDLE_KEY_DEVELOPER_PAYLOAD);
                    // getBoolean returns false when the extra is absent.
                    consumable          = getIntent().getExtras().getBoolean(BUNDLE_KEY_CONSUMABLE);
                    break;
                case OPERATION_LOGIN:
                    Log.i(LOG_TAG, "4");
                    break;
                default:
                    throw new IllegalArgumentException("Operation not supported: " + operation);
            }
        }
        else {
            Log.i(LOG_TAG, "1");
            // onSaveInstanceState writes the product fields only for a buy, so for a login these
            // reads give null and false.
            operation           = savedInstanceState.getString(BUNDLE_KEY_OPERATION);
            productId           = savedInstanceState.getString(BUNDLE_KEY_PRODUCT_ID);
            developerPayload    = savedInstanceState.getString(BUNDLE_KEY_DEVELOPER_PAYLOAD);
            consumable          = savedInstanceState.getBoolean(BUNDLE_KEY_CONSUMABLE);
        }
        // Must run before the holderFragment lookups below, which would otherwise dereference
        // null.
        createHelper();

        // After recreation the retained fragment may hold a buy or login helper started by the
        // previous instance. Pointing its listener at this instance lets the result reach a live
        // activity. On a first launch the fragment is new, so both getters return null.
        BuyProductHelper buyProductHelper = holderFragment.getBuyProductHelper();
        if (buyProductHelper != null)
            buyProductHelper.setListener(this);

        InAppLoginHelper inAppLoginHelper = holderFragment.getLoginHelper();
        if (inAppLoginHelper != null)
            inAppLoginHelper.setListener(this);
    }
    /**
     * Reuses the fragment found by tag if it exists, otherwise creates the helper and the fragment
     * together.
     */
    private void createHelper() {
        Log.i(LOG_TAG, "5");
        FragmentManager fm = getSupportFragmentManager();
        holderFragment = (InAppHolderFragment) fm.findFragmentByTag(RETAIN_FRAGMENT_TAG);

        // create the fragment and data the first time
        if (holderFragment == null) {
            // The activity is both the context and the listener, so connection callbacks land in
            // this class.
            inAppHelper = new InAppHelper(this,this);
            holderFragment = new InAppHolderFragment();

            // add the fragment
            fm.beginTransaction().add(holderFragment, RETAIN_FRAGMENT_TAG).commit();
            holderFragment.setHelper(inAppHelper);
        }
        else
        {
            Log.i(LOG_TAG, "6");
            // The recreated activity keeps the InAppHelper held by the retained fragment instead
            // of building a new one.
            inAppHelper = holderFragment.getHelper();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "7");
        // Product fields are saved only for a buy, matching what onCreate restores.
        outState.putString(BUNDLE_KEY_OPERATION, operation);
        if (OPERATION_BUY.equals(operation)) {
            Log.i(LOG_TAG, "8");
            outState.putString(BUNDLE_KEY_PRODUCT_ID, productId);
            outState.putString(BUNDLE_KEY_DEVELOPER_PAYLOAD, developerPayload);
            outState.putBoolean(BUNDLE_KEY_CONSUMABLE, consumable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on every destroy, including one caused by a configuration change.
        inAppHelper.onActivityDestroy(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result to the helper unfiltered; this class does not inspect request codes.
        inAppHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectedToIABService() {
        // Stores the returned helper in the retained fragment so that onCreate of a recreated
        // activity can re-attach its listener.
        if (OPERATION_BUY.equals(operation)) {
            BuyProductHelper buyProductHelper = inAppHelper.buyProduct(this, productId, developerPayload, consumable, this);
            holderFragment.setBuyProductHelper(buyProductHelper);
        }
        else {
            InAppLoginHelper inAppLoginHelper = inAppHelper.loginUser(this, this);
            holderFragment.setLoginHelper(inAppLoginHelper);
        }
    }
    @Override
    public void onCantConnectToIABService(InAppError error) {
        Log.i(LOG_TAG, "9");
        failedOperationOnServiceConnection(error);
    }
    @Override
    public void onConnectionLost() {
        Log.i(LOG_TAG, "10");
        // A dropped connection is reported with the same error code as a failure to connect.
        failedOperationOnServiceConnection(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
    }

    /**
     * Reports a connection problem through the buy or login failure callback, so Unity receives it
     * on that operation's channel rather than the connection channel.
     */
    private void failedOperationOnServiceConnection(InAppError error)
    {
        Log.i(LOG_TAG, "11");
        if (OPERATION_BUY.equals(operation))
            onBuyProductFailed(error);
        else
            onLoginFailed(error);

        finish();
    }

    @Override
    public void onLoginSucceed() {
        // getInstance creates a new singleton if dispose has cleared the old one, so this never
        // dereferences null.
        IranAppsUnityBillingHelper.getInstance().onLoginSucceed();
        finish();
    }
    @Override
    public void onLoginFailed(InAppError inAppError) {
        IranAppsUnityBillingHelper.getInstance().onLoginFailed(inAppError);
        finish();
    }

    @Override
    public void onBuyProductSucceed(PurchaseItem purchaseItem) {
        IranAppsUnityBillingHelper.getInstance().onBuyProductSucceed(purchaseItem);
        finish();
    }
    @Override
    public void onBuyProductFailed(InAppError inAppError) {
        IranAppsUnityBillingHelper.getInstance().onBuyProductFailed(inAppError);
        finish();
    }

    /**
     * Headless fragment kept across configuration changes that holds the helper objects between
     * activity instances. In this class only helper, buyProductHelper and loginHelper are ever
     * assigned; all fields start as null.
     */
    public static class InAppHolderFragment extends Fragment {

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // Members
        ////////////////////////////////////////////////////////////////////////////////////////////////

        private GetPurchasesHelper purchasesHelper;
        private SkuDetailGetter skuDetailGetter;
        private InAppLoginHelper loginHelper;
        private BuyProductHelper buyProductHelper;
        private InAppHelper helper;
        private ConsumeHelper consumeHelper;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this same fragment object, and its fields, when the activity is recreated,
            // which the findFragmentByTag lookup in createHelper relies on.
            setRetainInstance(true);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // Public API
        ////////////////////////////////////////////////////////////////////////////////////////////////
        public BuyProductHelper getBuyProductHelper() {
            return buyProductHelper;
        }
        public void setBuyProductHelper(BuyProductHelper buyProductHelper) {
            this.buyProductHelper = buyProductHelper;
        }

        @Nullable
        public SkuDetailGetter getSkuDetailGetter() {
            return skuDetailGetter;
        }
        public void setSkuDetailGetter(SkuDetailGetter skuDetailGetter) {
            this.skuDetailGetter = skuDetailGetter;
        }

        public InAppHelper getHelper() {
            return helper;
        }
        public void setHelper(InAppHelper helper) {
            this.helper = helper;
        }

        public GetPurchasesHelper getPurchasesHelper() {
            return purchasesHelper;
        }
        public void setPurchasesHelper(GetPurchasesHelper purchasesHelper) {
            this.purchasesHelper = purchasesHelper;
        }

        public InAppLoginHelper getLoginHelper() {
            return loginHelper;
        }
        public void setLoginHelper(InAppLoginHelper loginHelper) {
            this.loginHelper = loginHelper;
        }

        public ConsumeHelper getConsumeHelper() {
            return consumeHelper;
        }
        public void setConsumeHelper(ConsumeHelper consumeHelper) {
            this.consumeHelper = consumeHelper;
        }
    }
}

/*
 * Tests the singleton helper that connects a Unity game to the store's in-app billing service.
 * UnityHost installs or stops the store, and static IranAppsStore flags decide whether it sells or
 * has a logged-in user. Each helper call returns a status code at once, and the outcome later
 * reaches Unity as the logged message IabGameObject.<callback>(json), which sent and json read
 * back. Binding and most replies complete on the main looper, so tests idle it before reading; buy
 * and login instead call UnityHost.device(). tearDown disposes the singleton and clears the
 * store's bindings so that no test inherits another's connection.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import ir.quavilin.iranapps.billing.helper.store.IranAppsStore;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IranAppsBillingTest {
    /**
     * The failure JSON the tests expect whenever the store declines a buy or a login.
     */
    private static final String CANCELED = "{\"status\":\"FAILED\",\"error\":\"USER_CANCELED\"}";
    private static final String SUCCESS = "{\"status\":\"SUCCESS\"}";

    private Activity unity;

    @Before
    public void setUp() {
        // Billing activity intents are built from this Unity activity.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        IranAppsUnityBillingHelper.getInstance().dispose();
        // bound is static and outlives a test, so it must be emptied here.
        IranAppsStore.bound.clear();
    }

    /** The helper set up and connected to the store, installed offering the given products. */
    private static IranAppsUnityBillingHelper connected(String... products) {
        // Each product is a SKU-details JSON string that the installed store will offer.
        UnityHost.installIranApps(products);
        IranAppsUnityBillingHelper helper = IranAppsUnityBillingHelper.getInstance();
        helper.setupInAppBilling();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /** The last message to Unity: it must go to IabGameObject's callback; its JSON. */
    private static String sent(String callback) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the last Unity message is read, so each check must come right after the call it
        // checks, with no other message sent in between.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("IabGameObject." + callback + "("));
        // indexOf finds the first parenthesis, the one after the callback name. For
        // IabGameObject.X({"a":1}) the result is {"a":1}, with the closing parenthesis dropped.
        return msg.substring(msg.indexOf('(') + 1, msg.length() - 1);
    }

    private static JsonObject json(String callback) {
        return JsonParser.parseString(sent(callback)).getAsJsonObject();
    }

    @Test
    public void callsAnswerMinusOneUntilSetupConnectsToTheInstalledStore() {
        IranAppsUnityBillingHelper helper = IranAppsUnityBillingHelper.getInstance();
        // Before setup, all six calls answer -1 and both state checks are false.
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, new int[] {helper.buyProduct("gem", "p", true),
                helper.loginUser(), helper.consumeProduct("t"), helper.getPurchases(), helper.getSkuDetails("a"), helper.isUserLoggedIn()});
        assertFalse(helper.isBillingSupported() || helper.isConnectedToService());

        // setupInAppBilling accepts with 0 even when no store is installed; the failure arrives
        // later as a connection status.
        assertEquals(0, helper.setupInAppBilling());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":\"FAILED\",\"error\":\"LOCAL_CANT_CONNECT_TO_IAB_SERVICE\"}", sent("OnIabServiceConnectionStatus"));
        assertEquals(-1, helper.getPurchases());

        // Installing the store with no products is enough for the retried setup to connect.
        UnityHost.installIranApps();
        assertEquals(0, helper.setupInAppBilling());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SUCCESS, sent("OnIabServiceConnectionStatus"));
        // A second setup while connected answers -4 instead of binding again.
        assertEquals(-4, helper.setupInAppBilling());
        assertTrue(helper.isBillingSupported() && helper.isConnectedToService());
    }

    @Test
    public void buyFailsOnTheUnpaidStoreAndSucceedsWhereItSells() throws Exception {
        IranAppsUnityBillingHelper helper = connected();
        assertEquals(0, helper.buyProduct("gem", "p1", true));
        UnityHost.device();
        assertEquals(CANCELED, sent("OnIabBuyProductStatus"));

        // With selling on, the same buy succeeds, and its purchase carries the product id and the
        // payload passed in.
        IranAppsStore.selling = true;
        helper.buyProduct("gem", "p1", true);
        UnityHost.device();
        JsonObject result = json("OnIabBuyProductStatus");
        assertEquals("SUCCESS", result.get("status").getAsString());
        JsonObject purchase = result.getAsJsonObject("purchase");
        assertEquals("gem", purchase.getAsJsonObject("purchaseData").get("productId").getAsString());
        assertEquals("p1", purchase.getAsJsonObject("purchaseData").get("developerPayload").getAsString());
        assertFalse(purchase.get("signature").getAsString().isEmpty());
        // bought as consumable: consumed at once, so no longer owned
        helper.getPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, json("OnIabGetPurchasesStatus").getAsJsonArray("purchases").size());
    }

    @Test
    public void loginFailsUnlessTheStoreUserIsLoggedIn() throws Exception {
        IranAppsUnityBillingHelper helper = connected();
        assertEquals(0, helper.loginUser());
        UnityHost.device();
        assertEquals(CANCELED, sent("OnIabLoginStatus"));
        // isUserLoggedIn answers 2 after a declined login and 0 after one that succeeded.
        assertEquals(2, helper.isUserLoggedIn());

        IranAppsStore.loggedIn = true;
        helper.loginUser();
        UnityHost.device();
        assertEquals(SUCCESS, sent("OnIabLoginStatus"));
        assertEquals(0, helper.isUserLoggedIn());
    }

    @Test
    public void ownedPurchaseIsListedWithSignatureThenConsumedOnce() throws Exception {
        IranAppsUnityBillingHelper helper = connected();
        IranAppsStore.selling = true;
        // false buys the product as non-consumable, so it stays owned and can be listed and
        // consumed below.
        helper.buyProduct("gem", "p", false);
        UnityHost.device();
        String token = json("OnIabBuyProductStatus").getAsJsonObject("purchase").getAsJsonObject("purchaseData")
                .get("purchaseToken").getAsString();

        assertEquals(0, helper.getPurchases());
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject purchases = json("OnIabGetPurchasesStatus");
        // The listed purchase must carry the same token that the buy returned.
        assertEquals(token, purchases.getAsJsonArray("purchases").get(0).getAsJsonObject().get("purchaseToken").getAsString());
        assertFalse(purchases.get("signature").getAsString().isEmpty());

        assertEquals(0, helper.consumeProduct(token));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SUCCESS, sent("OnIabConsumeStatus"));
        // Consuming the same token a second time is expected to answer NOT_OWNED.
        helper.consumeProduct(token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":\"NOT_OWNED\"}", sent("OnIabConsumeStatus"));
    }

    @Test
    public void skuDetailsAreTheAskedProductsTheStoreOffers() {
        // The ids are comma-separated. "x" is not offered and is dropped, and "c" is offered but
        // not asked for, so only a and b come back, in that order.
        assertEquals(0, connected("{\"productId\":\"a\",\"title\":\"A\",\"description\":\"\",\"price\":\"1000\"}",
                "{\"productId\":\"b\",\"title\":\"B\",\"description\":\"\",\"price\":\"1000\"}",
                "{\"productId\":\"c\",\"title\":\"C\",\"description\":\"\",\"price\":\"1000\"}").getSkuDetails("a,b,x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"products\":[{\"productId\":\"a\",\"title\":\"A\",\"description\":\"\",\"price\":\"1000\"},"
                + "{\"productId\":\"b\",\"title\":\"B\",\"description\":\"\",\"price\":\"1000\"}],\"status\":\"SUCCESS\"}",
                sent("OnIabGetSkuStatus"));
    }

    @Test
    public void lostConnectionIsReportedAndCallsAnswerMinusOneAgain() {
        IranAppsUnityBillingHelper helper = connected();
        // Stopping the store must report CONNECTION_LOST, and calls then fall back to -1 as if
        // setup had never run.
        UnityHost.stopIranAppsStore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":\"CONNECTION_LOST\"}", sent("OnIabServiceConnectionStatus"));
        assertEquals(-1, helper.getPurchases());
        assertFalse(helper.isConnectedToService());
    }

    @Test
    public void disposeUnbindsAndClearsTheSingleton() {
        IranAppsUnityBillingHelper helper = connected();
        helper.dispose();
        assertTrue(IranAppsStore.bound.isEmpty());
        // dispose clears the singleton, so getInstance builds a new helper that is not connected.
        assertNotSame(helper, IranAppsUnityBillingHelper.getInstance());
        assertEquals(-1, IranAppsUnityBillingHelper.getInstance().getPurchases());
    }

    @Test
    public void recreatedBillingActivityKeepsItsHelperAndListener() {
        UnityHost.installIranApps();
        // The buy intent makes the billing activity start the store screen for a result, which is
        // captured so it can be replayed after recreation.
        ActivityController<IranAppsBillingActivity> screen = Robolectric.buildActivity(IranAppsBillingActivity.class,
                IranAppsBillingActivity.newBuyIntent(unity, "gem", "p", false)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        InAppHelper helper = screen.get().inAppHelper;

        screen.recreate();
        // Recreating the activity must keep the same InAppHelper instance, and the cancelled
        // result delivered to the new activity must still reach Unity and finish it.
        assertSame(helper, screen.get().inAppHelper);
        shadowOf(screen.get()).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(CANCELED, sent("OnIabBuyProductStatus"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void unknownOperationIsRefused() {
        Intent intent = new Intent(unity, IranAppsBillingActivity.class).putExtra(IranAppsBillingActivity.BUNDLE_KEY_OPERATION, "X");
        Throwable t = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(IranAppsBillingActivity.class, intent).create());
        while (t.getCause() != null) t = t.getCause();
        assertEquals("Operation not supported: X", t.getMessage());
    }
}

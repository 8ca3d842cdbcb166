/*
 * Drives MyketBridge and RalreRex on a Robolectric activity against InAppBillingService and
 * UnityHost. It checks the messages they send back, which land in the log under the tag "Unity" as
 * "<object>.<method>(<text>)". setUp clears MyketBridge's static init and purchase flags and its
 * cached inventory by reflection, since static state outlives a test. It also makes a fresh RSA
 * key pair whose Base64 public half is the key passed to Init. UnityHost.device() is called after
 * each call whose answer comes later, before the messages are read.
 */
package com.AlnoVik.myketplugin;

import android.app.Activity;
import android.os.Looper;

import com.ralrerex.payment.RalreRex;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import ir.mservices.market.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyketBridge and RalreRex against the Myket store stand-in, as UnityHost runs them. */
@RunWith(RobolectricTestRunner.class)
public class MyketBillingTest {
    /**
     * Product details the store is given; OnGetItemDetails must carry this text verbatim under
     * "details".
     */
    private static final String COINS = "{\"productId\":\"coins\",\"title\":\"100 coins\",\"price\":\"5000\"}";
    private Activity unity;
    private KeyPair keys;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        for (String flag : new String[] {"initialized", "isInitializing", "isPurchasing"}) {
            ReflectionHelpers.setStaticField(MyketBridge.class, flag, false);
        }
        ReflectionHelpers.setStaticField(MyketBridge.class, "m_inventory", null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // getEncoded gives the X.509 form of the public key, Base64-encoded here as Init takes it.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** What reached the Unity object, as "<object>.<method>(<text>)". */
    private static List<String> sent(String object) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(object + ".")) lines.add(item.msg);
        }
        return lines;
    }

    private static String text(String line) {
        // Takes the text between the first '(' and the last character:
        // "MyketHandle.OnConsumePurchase(0)" gives "0", and JSON with brackets of its own stays
        // whole.
        return line.substring(line.indexOf('(') + 1, line.length() - 1);
    }

    private void initBridge() throws Exception {
        MyketBridge.Init(unity, publicKey, false, false);
        UnityHost.device();
    }

    private void buyFromBridge() throws Exception {
        MyketBridge.PurchaseItem("coins", "order-1");
        UnityHost.device();
    }

    @Test
    public void initWithoutStoreFailsAndDetailsWaitForInit() throws Exception {
        // Details are refused with NotInitialized when asked before Init, and again after an Init
        // that failed with 3 because installMyket was never called. Clicking Yes in the install
        // dialog starts a view of the store's web page.
        MyketBridge.GetItemDetails("coins");
        initBridge();
        MyketBridge.GetItemDetails("coins");
        MyketBridge.ShowInstallDialog();
        UnityHost.clickDialog("Yes");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("MyketHandle.OnGetItemDetails(Error NotInitialized)", "MyketHandle.OnInitializationFailure(3)",
                "MyketHandle.OnGetItemDetails(Error NotInitialized)"), sent("MyketHandle"));
        assertEquals("http://www.myket.ir", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unpaidStoreGivesDetailsAndCancelsThePurchase() throws Exception {
        UnityHost.installMyket(COINS);
        initBridge();
        // Only "coins" is known to the store, so the reply lists one entry and "unknown" is left
        // out.
        MyketBridge.GetItemDetails("coins", "unknown");
        UnityHost.device();
        // Without sell, the purchase comes back with responseCode 1, resultCode 0
        // (Activity.RESULT_CANCELED) and no verification.
        buyFromBridge();
        // Consume answers at once, with no device() call, and an unknown token gives "Item not
        // found".
        MyketBridge.ConsumePurchase("no-such-token");
        assertEquals(Arrays.asList("MyketHandle.OnInitializationSuccess(0)", "MyketHandle.OnGetItemDetails([{\"details\":" + COINS + "}])",
                "MyketHandle.OnPurchaseItem({\"responseCode\":1,\"resultCode\":0,\"verificationResult\":false})",
                "MyketHandle.OnConsumePurchase(Error Item not found)"), sent("MyketHandle"));
    }

    @Test
    public void soldPurchaseIsVerifiedCachedAndConsumedUntilDisposed() throws Exception {
        UnityHost.installMyket(COINS);
        InAppBillingService.sell(keys.getPrivate());
        initBridge();
        buyFromBridge();
        // Index 1, because index 0 is OnInitializationSuccess.
        JSONObject bought = new JSONObject(text(sent("MyketHandle").get(1)));
        // -1 is Activity.RESULT_OK, and the signature made with the matching private key verifies.
        assertEquals(-1, bought.getInt("resultCode"));
        assertTrue(bought.getBoolean("verificationResult"));
        String token = new JSONObject(bought.getString("purchaseData")).getString("purchaseToken");
        MyketBridge.ConsumePurchase(token);
        UnityHost.device();
        // onDestroy drops the cached purchase, so consuming the same token again is answered with
        // an error.
        MyketBridge.onDestroy();
        MyketBridge.ConsumePurchase(token);
        List<String> sent = sent("MyketHandle");
        assertEquals("MyketHandle.OnConsumePurchase(0)", sent.get(2));
        assertTrue(sent.get(3), sent.get(3).startsWith("MyketHandle.OnConsumePurchase(Error "));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNeitherVerifiedNorCached() throws Exception {
        UnityHost.installMyket(COINS);
        // Signed by an unrelated key, the purchase still arrives but is unverified and not cached,
        // so consuming its token finds nothing.
        InAppBillingService.sell(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        initBridge();
        buyFromBridge();
        JSONObject bought = new JSONObject(text(sent("MyketHandle").get(1)));
        assertFalse(bought.getBoolean("verificationResult"));
        MyketBridge.ConsumePurchase(new JSONObject(bought.getString("purchaseData")).getString("purchaseToken"));
        assertEquals("MyketHandle.OnConsumePurchase(Error Item not found)", sent("MyketHandle").get(2));
    }

    @Test
    public void verifyPurchaseNeedsTheSignatureOfTheData() throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // SHA1withRSA over the exact data bytes; the check must fail for other data and for an
        // empty signature, answering false rather than throwing.
        signer.update("{\"productId\":\"coins\"}".getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertTrue(Security.verifyPurchase(publicKey, "{\"productId\":\"coins\"}", signature));
        assertFalse(Security.verifyPurchase(publicKey, "{\"productId\":\"gems\"}", signature));
        assertFalse(Security.verifyPurchase(publicKey, "{\"productId\":\"coins\"}", ""));
    }

    @Test
    public void ralreRexInitFailsWithoutStore() throws Exception {
        RalreRex.Init(publicKey);
        UnityHost.device();
        assertEquals(Arrays.asList("MyketListener.OnInitFail(Billing service unavailable on device (response 3))"), sent("MyketListener"));
    }

    @Test
    public void ralreRexOnUnpaidStoreSendsNothingForTheBuy() throws Exception {
        UnityHost.installMyket(COINS);
        RalreRex.Init(publicKey);
        UnityHost.device();
        // Without sell, Buy sends the listener nothing; OnQueryItem(0) is the count of owned
        // purchases found at Init.
        RalreRex.Buy("coins", "order-1", true);
        UnityHost.device();
        assertEquals(Arrays.asList("MyketListener.OnInitSuccess()", "MyketListener.OnQueryItem(0)"), sent("MyketListener"));
    }

    @Test
    public void ralreRexBuysConsumesAndRecoversLeftOverPurchases() throws Exception {
        UnityHost.installMyket(COINS);
        InAppBillingService.sell(keys.getPrivate());
        RalreRex.Init(publicKey);
        UnityHost.device();
        RalreRex.Buy("coins", "order-1", false);    // not consumed: left over for the next Init
        UnityHost.device();
        String kept = text(sent("MyketListener").get(2));
        assertEquals("order-1", new JSONObject(kept).getString("developerPayload"));
        // This Init finds the unconsumed order-1 purchase: OnQueryItem(1), then
        // OnRecoveryBuySuccess with the same JSON.
        RalreRex.Init(publicKey);
        UnityHost.device();
        RalreRex.Buy("coins", "order-2", true);
        UnityHost.device();
        // Index 6 follows the two messages of the first Init, order-1's OnBuySuccess and the three
        // messages of the second Init.
        String consumed = text(sent("MyketListener").get(6));
        // Reporting 0 owned shows that neither the recovered order-1 purchase nor the consumed
        // order-2 one is still held.
        RalreRex.Init(publicKey);
        UnityHost.device();
        assertEquals(Arrays.asList("MyketListener.OnInitSuccess()", "MyketListener.OnQueryItem(0)", "MyketListener.OnBuySuccess(" + kept + ")",
                "MyketListener.OnInitSuccess()", "MyketListener.OnQueryItem(1)", "MyketListener.OnRecoveryBuySuccess(" + kept + ")",
                "MyketListener.OnBuySuccess(" + consumed + ")", "MyketListener.OnInitSuccess()", "MyketListener.OnQueryItem(0)"),
                sent("MyketListener"));
        assertEquals("order-2", new JSONObject(consumed).getString("developerPayload"));
    }
}

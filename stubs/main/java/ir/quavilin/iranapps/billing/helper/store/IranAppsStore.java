// Stand-in for the IranApps store app behind its client library (neither can be had): its user's
// login, the products it sells, the purchases it keeps, its signing key, and the helpers bound to its
// billing service. The host installs it with the products it offers (UnityHost.installIranApps). It
// answers unpaid: no user is logged in and nothing sells, until a test's own call sets loggedIn or selling.
package ir.quavilin.iranapps.billing.helper.store;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

public class IranAppsStore {
    /** The store app's package on the device. */
    public static final String PACKAGE = "ir.quavilin.iranapps";
    public static boolean loggedIn;
    public static boolean selling;
    public static final List<Product> products = new ArrayList<>();
    /** The purchases the user owns, by token. */
    public static final Map<String, PurchaseData> owned = new LinkedHashMap<>();
    public static final List<InAppHelper> bound = new ArrayList<>();
    private static KeyPair key;

    /** The store as installed: it offers the given products (details JSON), owns nothing, sells nothing, no one logged in. */
    public static void install(String... details) {
        loggedIn = false;
        selling = false;
        owned.clear();
        products.clear();
        for (String json : details) products.add(new Gson().fromJson(json, Product.class));
    }

    /** The billing service stops: every helper bound to it loses its connection. */
    public static void stop() {
        for (InAppHelper helper : bound) helper.connectionLost();
        bound.clear();
    }

    static PurchaseData sell(String productId, String developerPayload) {
        PurchaseData purchase = new PurchaseData(productId, UUID.randomUUID().toString(), developerPayload, System.currentTimeMillis());
        owned.put(purchase.purchaseToken, purchase);
        return purchase;
    }

    /** Uses up an owned purchase; false if the user owns none with this token. */
    public static boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    /** The store's signature (SHA1withRSA, Base64) of the data it hands out. */
    public static String sign(String data) {
        try {
            if (key == null) key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.AlnoVik.myketplugin;

import com.AlnoVik.myketplugin.util.Inventory;
import com.AlnoVik.myketplugin.util.Purchase;
import com.AlnoVik.myketplugin.util.SkuDetails;

/**
 * MyketBridge's cache: an Inventory that the bridge fills itself with the details and purchases
 * its queries returned and the purchases it verified; ConsumePurchase looks tokens up in it.
 */
public class BetterInventory extends Inventory {
    public void addSkuDetails(SkuDetails details) {
        skus.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}

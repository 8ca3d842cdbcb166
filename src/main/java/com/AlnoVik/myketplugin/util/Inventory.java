package com.AlnoVik.myketplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: product details and owned purchases, by product id. */
public class Inventory {
    protected final Map<String, SkuDetails> skus = new LinkedHashMap<>();
    protected final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skus.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /** Whether anything is owned. */
    public boolean HasAnything() {
        return !purchases.isEmpty();
    }

    /** The number of owned purchases. */
    public int Count() {
        return purchases.size();
    }
}

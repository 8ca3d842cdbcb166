package com.AlnoVik.myketplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store reports them (JSON with productId, title, price, ...). */
public class SkuDetails {
    private final String json;
    private final String sku;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    /** The form MyketBridge takes apart: "SkuDetails:<json>". */
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}

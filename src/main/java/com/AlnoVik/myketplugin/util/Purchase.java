package com.AlnoVik.myketplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its data JSON (productId, purchaseToken, ...), signed by the
 * store, and its item type ("inapp" or "subs").
 */
public class Purchase {
    private final String itemType;
    private final String json;
    private final JSONObject data;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.data = new JSONObject(json);
    }

    public String getSku() {
        return data.optString("productId");
    }

    public String getToken() {
        return data.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return json;
    }

    /** The form MyketBridge takes apart: "PurchaseInfo(type=<type>):<json>". */
    @Override
    public String toString() {
        return "PurchaseInfo(type=" + itemType + "):" + json;
    }
}

/*
 * Parses the market's purchase JSON once, in the constructor, keeping the sku and the token that
 * consumption sends back.
 */
package net.belnotia.player.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the market reports it in its JSON purchase data.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // productId is required, since getString throws JSONException when it is missing. A
        // missing purchaseToken instead gives an empty token.
        mSku = json.getString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}

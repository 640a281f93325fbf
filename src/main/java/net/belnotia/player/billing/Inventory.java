/*
 * Collects verified purchases keyed by sku. queryInventory fills it through the package-private
 * addPurchase, and callers only read it.
 */
package net.belnotia.player.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first.
        mPurchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a copy in HashMap order, which is unspecified.
        return new ArrayList<String>(mPurchases.keySet());
    }
}

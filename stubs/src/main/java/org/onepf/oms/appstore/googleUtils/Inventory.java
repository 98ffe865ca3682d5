/*
 * Stand-in for OpenIAB (no registry serves it): what a store query found, by the app's SKUs.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    public final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Map<String, SkuDetails> getSkuMap() {
        return mSkuMap;
    }

    public Map<String, Purchase> getPurchaseMap() {
        return mPurchaseMap;
    }
}

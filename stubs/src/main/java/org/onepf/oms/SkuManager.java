/*
 * Stand-in for OpenIAB (no registry serves it): the app's SKUs mapped to each store's own.
 */
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();

    /** store name -> (app SKU -> store SKU) */
    private final Map<String, Map<String, String>> mStoreSkus = new HashMap<>();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
        mStoreSkus.computeIfAbsent(storeName, name -> new HashMap<>()).put(sku, storeSku);
        return this;
    }

    /** The store's SKU for an app SKU; an unmapped SKU is the same in the store. */
    public synchronized String getStoreSku(String storeName, String sku) {
        Map<String, String> skus = mStoreSkus.get(storeName);
        return skus != null && skus.containsKey(sku) ? skus.get(sku) : sku;
    }

    /** The app's SKU for a store SKU. */
    public synchronized String getSku(String storeName, String storeSku) {
        Map<String, String> skus = mStoreSkus.get(storeName);
        if (skus != null)
            for (Map.Entry<String, String> entry : skus.entrySet())
                if (entry.getValue().equals(storeSku))
                    return entry.getKey();
        return storeSku;
    }
}

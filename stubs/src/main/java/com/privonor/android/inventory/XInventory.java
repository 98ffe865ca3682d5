/*
 * Stand-in for the vendor's inventory SDK and the inventory behind it, a billing service (not
 * rebuilt): the user owns only what test code grants, and a consume takes items away. Calls
 * before init fail.
 */
package com.privonor.android.inventory;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.mobile.ApiCallback;
import com.privonor.android.mobile.CallbackStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XInventory {
    public static final List<InventoryResponse.Item> items = new CopyOnWriteArrayList<>();
    private static volatile String token;

    public static void init(int projectId, String authToken) {
        token = authToken;
    }

    private static boolean initialized(ApiCallback<?> callback) {
        if (token == null)
            callback.onFailure(new IllegalStateException("XInventory is not initialized"));
        return token != null;
    }

    public static void getInventory(ApiCallback<InventoryResponse> callback, int limit, int offset) {
        if (!initialized(callback))
            return;
        List<InventoryResponse.Item> all = new ArrayList<>(items);
        int from = Math.min(offset, all.size());
        callback.onSuccess(new InventoryResponse(new ArrayList<>(all.subList(from, Math.min(offset + limit, all.size())))));
    }

    public static synchronized void consumeItem(String sku, long quantity, String instanceId, ApiCallback<CallbackStatus> callback) {
        if (!initialized(callback))
            return;
        for (InventoryResponse.Item item : items) {
            if (item.getSku().equals(sku) && item.getQuantity() >= quantity) {
                items.remove(item);
                if (item.getQuantity() > quantity)
                    items.add(new InventoryResponse.Item(sku, item.getType(), item.getVirtualItemType(), item.getQuantity() - quantity));
                callback.onSuccess(new CallbackStatus());
                return;
            }
        }
        callback.onFailure(new IllegalArgumentException("Not enough of " + sku + " owned"));
    }
}

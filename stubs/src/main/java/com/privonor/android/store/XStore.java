/*
 * Stand-in for the vendor's store SDK and the store behind it, a billing service (not rebuilt):
 * its catalogue is what a run or test puts there, and the orders it makes stay unpaid (NEW); only
 * test code pays one. Calls before init fail.
 */
package com.privonor.android.store;

import com.privonor.android.mobile.ApiCallback;
import com.privonor.android.mobile.Order;
import com.privonor.android.mobile.PaymentStatus;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class XStore {
    public static final List<VirtualItemsResponse.Item> catalog = new CopyOnWriteArrayList<>();
    /** Orders by ID. */
    public static final Map<Integer, Order> orders = new ConcurrentHashMap<>();
    private static final AtomicInteger nextOrderId = new AtomicInteger(1000);
    private static volatile String token;

    public static void init(int projectId, String authToken) {
        token = authToken;
    }

    private static boolean initialized(ApiCallback<?> callback) {
        if (token == null)
            callback.onFailure(new IllegalStateException("XStore is not initialized"));
        return token != null;
    }

    public static void getVirtualItems(ApiCallback<VirtualItemsResponse> callback, int limit, int offset, String locale,
            String additionalFields, String country, Boolean showInactiveTimeLimitedItems) {
        if (!initialized(callback))
            return;
        List<VirtualItemsResponse.Item> all = new ArrayList<>(catalog);
        int from = Math.min(offset, all.size());
        int to = Math.min(offset + limit, all.size());
        callback.onSuccess(new VirtualItemsResponse(new ArrayList<>(all.subList(from, to)), to < all.size(), null));
    }

    public static void createOrderByItemSku(ApiCallback<Order> callback, String itemSku, PaymentOptions options,
            long quantity, String externalId) {
        if (!initialized(callback))
            return;
        if (catalog.stream().noneMatch(item -> item.getSku().equals(itemSku))) {
            callback.onFailure(new IllegalArgumentException("No item with SKU " + itemSku));
            return;
        }
        Order order = new Order(nextOrderId.getAndIncrement(), UUID.randomUUID().toString(), PaymentStatus.NEW);
        orders.put(order.getOrderId(), order);
        callback.onSuccess(order);
    }

    public static void getOrder(ApiCallback<Order> callback, String orderId) {
        if (!initialized(callback))
            return;
        Order order = null;
        try {
            order = orders.get(Integer.parseInt(orderId));
        } catch (NumberFormatException ignored) {
        }
        if (order != null)
            callback.onSuccess(order);
        else
            callback.onFailure(new IllegalArgumentException("No order " + orderId));
    }
}

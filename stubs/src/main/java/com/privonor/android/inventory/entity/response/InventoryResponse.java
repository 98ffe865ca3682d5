/*
 * Stand-in for the vendor's inventory SDK (no registry serves it): one page of what the user owns.
 */
package com.privonor.android.inventory.entity.response;

import java.util.List;

public final class InventoryResponse {
    private final List<Item> items;

    public InventoryResponse(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item {
        public enum Type { VIRTUAL_GOOD, VIRTUAL_CURRENCY }

        public enum VirtualItemType { CONSUMABLE, TIME_LIMITED_ITEM }

        private final String sku;
        private final Type type;
        private final VirtualItemType virtualItemType;
        private final long quantity;

        public Item(String sku, Type type, VirtualItemType virtualItemType, long quantity) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.quantity = quantity;
        }

        public String getSku() {
            return sku;
        }

        public Type getType() {
            return type;
        }

        public VirtualItemType getVirtualItemType() {
            return virtualItemType;
        }

        public long getQuantity() {
            return quantity;
        }
    }
}

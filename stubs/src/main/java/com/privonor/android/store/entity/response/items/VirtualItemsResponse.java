/*
 * Stand-in for the vendor's store SDK (no registry serves it): one page of the store's catalogue.
 */
package com.privonor.android.store.entity.response.items;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public final class VirtualItemsResponse {
    private final List<Item> items;
    private final boolean hasMore;
    private final Locale geoLocale;

    public VirtualItemsResponse(List<Item> items, boolean hasMore, Locale geoLocale) {
        this.items = items;
        this.hasMore = hasMore;
        this.geoLocale = geoLocale;
    }

    public List<Item> getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    /** The locale that the store chose for the caller, if any. */
    public Locale getGeoLocale() {
        return geoLocale;
    }

    public static final class Item {
        private final String sku;
        private final String type;
        private final Price price;

        /** type: "virtual_good", "virtual_currency", ... */
        public Item(String sku, String type, Price price) {
            this.sku = sku;
            this.type = type;
            this.price = price;
        }

        public String getSku() {
            return sku;
        }

        public String getType() {
            return type;
        }

        public Price getPrice() {
            return price;
        }
    }

    public static final class Price {
        private final BigDecimal amountDecimal;
        private final String currencyId;

        public Price(BigDecimal amountDecimal, String currencyId) {
            this.amountDecimal = amountDecimal;
            this.currencyId = currencyId;
        }

        public BigDecimal getAmountDecimal() {
            return amountDecimal;
        }

        public String getCurrencyId() {
            return currencyId;
        }
    }
}

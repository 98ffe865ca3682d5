/*
 * Stand-in for the vendor's store SDK (no registry serves it): part of the payment options sent
 * with a new order.
 */
package com.privonor.android.store.entity.request.payment;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values of the app's own that go along with an order. */
public final class CustomParameters {
    private final Map<java.lang.String, Value> params;

    private CustomParameters(Map<java.lang.String, Value> params) {
        this.params = params;
    }

    public abstract static class Value {
        public static final class String extends Value {
            private final java.lang.String value;

            public String(java.lang.String value) {
                this.value = value;
            }
        }
    }

    public static final class Builder {
        private final Map<java.lang.String, Value> params = new LinkedHashMap<>();

        public Builder addParam(java.lang.String name, Value value) {
            params.put(name, value);
            return this;
        }

        public CustomParameters build() {
            return new CustomParameters(params);
        }
    }
}

/*
 * Pairs a store catalogue item with the locale it was fetched in.
 * ProductDetails.fromFetchedVirtualItem reads only the item from it.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A store catalogue item with the locale it was fetched in, if known.
 */
@AnyThread
final class FetchedVirtualItem {
    @NonNull private final VirtualItemsResponse.Item virtualItem;
    @Nullable private final Locale locale;

    FetchedVirtualItem(@NonNull VirtualItemsResponse.Item virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    @NonNull
    VirtualItemsResponse.Item getVirtualItem() { return virtualItem; }

    /**
     * A null locale comes back as an empty Optional, so callers never get null from this getter.
     */
    @NonNull
    Optional<Locale> getLocale() { return Optional.ofNullable(locale); }
}

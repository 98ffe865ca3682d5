/*
 * Models the client's connection as one immutable object per state, tested through instanceof
 * rather than a stored flag. Disconnected, Connecting, Connected and Closed carry no data and hand
 * out one shared instance each. The authenticated states hold futures instead. Changing a future
 * means building a new state through a with* method, which keeps the receiver's class, so a
 * refreshed auth future does not lose the inventory fetch, the catalogue future or the product
 * request map. Those copies share the same request map object.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.entity.response.InventoryResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The Privonor billing client's connection states: Disconnected, Connecting, Connected, then
 * Authenticated (with its authentication future) and AuthenticatedWithProducts (also holding the
 * catalogue fetch), and Closed. The authenticated states are immutable; their with* methods
 * return a copy of the same class.
 */
@AnyThread
abstract class BillingConnectionStatePrivonor implements IBillingConnectionStatePrivonor {
    /**
     * Each predicate checks the runtime class, so at most one of these holds, apart from
     * isConnected, which overlaps isAuthenticated.
     */
    @Override public boolean isDisconnected() { return this instanceof Disconnected; }

    @Override public boolean isConnecting() { return this instanceof Connecting; }

    /**
     * Authenticated states count as connected too, so a check for a live connection accepts
     * Connected, Authenticated and AuthenticatedWithProducts.
     */
    @Override public boolean isConnected() { return this instanceof Connected || isAuthenticated(); }

    @Override public boolean isAuthenticated() { return this instanceof IAuthenticated; }

    @Override public boolean isClosed() { return this instanceof Closed; }

    /**
     * Gives the concrete class's simple name for logs, e.g. "AuthenticatedWithProducts".
     */
    @NonNull
    @Override
    public String toString() { return getClass().getSimpleName(); }

    /**
     * The stateless states keep one instance each in a static field, returned by getInstance.
     */
    static final class Disconnected extends BillingConnectionStatePrivonor {
        private static final Disconnected INSTANCE = new Disconnected();

        @NonNull static Disconnected getInstance() { return INSTANCE; }
    }

    static final class Connecting extends BillingConnectionStatePrivonor {
        private static final Connecting INSTANCE = new Connecting();

        @NonNull static Connecting getInstance() { return INSTANCE; }

        /**
         * Returns the same text that toString gives for this class, without needing an instance.
         */
        @NonNull static String getStaticName() { return "Connecting"; }
    }

    static final class Connected extends BillingConnectionStatePrivonor {
        private static final Connected INSTANCE = new Connected();

        @NonNull static Connected getInstance() { return INSTANCE; }

        @NonNull static String getStaticName() { return "Connected"; }
    }

    static final class Closed extends BillingConnectionStatePrivonor {
        private static final Closed INSTANCE = new Closed();

        @NonNull static Closed getInstance() { return INSTANCE; }
    }

    /**
     * Common view of both authenticated classes. The with* methods return this interface, so a
     * caller can swap a future without knowing whether products were fetched.
     */
    interface IAuthenticated extends IBillingConnectionStatePrivonor {
        @NonNull static String getStaticName() { return "Authenticated"; }

        @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        @NonNull IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);

        /** The inventory fetch in progress, if any. */
        @NonNull Optional<CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>>> getInventoryFetchFuture();

        @NonNull IAuthenticated withInventoryFetchFutureI(@Nullable CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture);
    }

    /**
     * Left non-final so that AuthenticatedWithProducts can extend it and reuse its two futures.
     */
    static class Authenticated extends BillingConnectionStatePrivonor implements IAuthenticated {
        @NonNull final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        @Nullable final CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture;

        /**
         * Starts with no inventory fetch recorded.
         */
        Authenticated(@NonNull Connected connected, @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            this(authFuture, null);
        }

        private Authenticated(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                              @Nullable CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            this.authFuture = authFuture;
            this.inventoryFetchFuture = inventoryFetchFuture;
        }

        @NonNull static String getStaticName() { return "Authenticated"; }

        @NonNull
        @Override
        public CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() { return authFuture; }

        @NonNull
        @Override
        public IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // Replaces only the auth future and keeps the current inventory fetch; this instance
            // stays unchanged.
            return new Authenticated(authFuture, inventoryFetchFuture);
        }

        @NonNull
        @Override
        public Optional<CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>>> getInventoryFetchFuture() {
            // Empty when no fetch is recorded, which includes a state made by
            // withInventoryFetchFutureI(null).
            return Optional.ofNullable(inventoryFetchFuture);
        }

        @NonNull
        @Override
        public IAuthenticated withInventoryFetchFutureI(@Nullable CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            return new Authenticated(authFuture, inventoryFetchFuture);
        }
    }

    static final class AuthenticatedWithProducts extends Authenticated {
        @NonNull final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
        /** Product queries in flight, by signature; guarded by the client's lock. */
        @NonNull final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;

        /**
         * Carries over both futures from the authenticated state and starts an empty product
         * request map.
         */
        AuthenticatedWithProducts(@NonNull Authenticated authenticated,
                                  @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture) {
            this(authenticated.authFuture, authenticated.inventoryFetchFuture, fetchedVirtualItemsFuture, new HashMap<>());
        }

        private AuthenticatedWithProducts(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                                          @Nullable CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture,
                                          @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                                          @NonNull HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests) {
            super(authFuture, inventoryFetchFuture);
            this.fetchedVirtualItemsFuture = fetchedVirtualItemsFuture;
            // Stored by reference, so every copy made by the with* methods below shares this one
            // mutable map.
            this.productsRequests = productsRequests;
        }

        @NonNull
        @Override
        public IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // Overridden so that the copy stays AuthenticatedWithProducts; the inherited version
            // would build a plain Authenticated and drop the catalogue future and the request map.
            return new AuthenticatedWithProducts(authFuture, inventoryFetchFuture, fetchedVirtualItemsFuture, productsRequests);
        }

        @NonNull
        @Override
        public IAuthenticated withInventoryFetchFutureI(@Nullable CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> inventoryFetchFuture) {
            // Same reason as withAuthFutureI: the copy keeps its class, the catalogue future and
            // the shared request map.
            return new AuthenticatedWithProducts(authFuture, inventoryFetchFuture, fetchedVirtualItemsFuture, productsRequests);
        }
    }
}

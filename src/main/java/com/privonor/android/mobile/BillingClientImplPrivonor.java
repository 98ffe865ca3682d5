/*
 * Implements a billing client API on top of the XStore and XInventory SDKs, selling single items
 * and reading the user's inventory. A volatile connection state is the shared state. It moves from
 * Disconnected to Connecting to Connected, and then to authenticated states that also hold the
 * product-fetch cache and any pending inventory fetch. Changes to it that must be atomic happen
 * under synchronized (this). Each public operation that needs the backend first goes through
 * authenticateAsync, which either starts authentication, reuses it or re-authenticates. It then
 * does its work on the thread pool's executor and reports to its listener on the main thread, and
 * only while the client is not closed. Operations with no backend counterpart answer NOT_SUPPORTED
 * right away.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Configuration, context, purchase listener and main-thread scheduling come from the base class.
 * This class adds the state machine, the async pipelines and the SDK calls on top of them.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

    // Request code of the payment UI activity
    private static final int RC_PRIVONOR_PAYMENT = 1881982296;

    /**
     * Gates the branch in handleActivityResult that polls the order status after the payment UI
     * returns successfully. It is that poll that completes the purchase result on this path.
     */
    private static final boolean FLAG_CHECK_ORDER_STATUS_AFTER_PURCHASING = true;

    /**
     * Integration settings; only the authentication part is read, both to authenticate and to
     * supply the project ID used to initialize the SDKs.
     */
    @NonNull
    private final Config.Integration.Privonor integration;
    /**
     * Supplies the executor behind every async stage here; endConnection shuts that executor down.
     */
    @NonNull
    private final ThreadPool threadPool;
    /**
     * Volatile so that lock-free reads from any thread see the latest state. Read-then-write
     * sequences wrap it in synchronized (this) so that two callers cannot both act on the same old
     * state.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Keeps the integration settings and the thread pool; everything else comes from the
     * base-class arguments.
     */
    BillingClientImplPrivonor(@NonNull Config.Integration.Privonor integration,
                            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);

        this.integration = integration;
        this.threadPool = args.getThreadPool();
    }

    /**
     * Returns a future with an AuthPayload on success or a BillingResult on failure, chosen from
     * the current state. Connected starts a first authentication with retry. An authenticated
     * state whose auth future has finished re-authenticates on top of that result. One still in
     * flight is handed out unchanged, so concurrent callers share a single attempt. Any other
     * state gets an already-completed wrong-state error. The whole decision runs under the lock so
     * two callers cannot both start authenticating.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> debugOnFinish) {
        // A watch is only created when the caller wants timing, so debug-off calls skip it
        // entirely.
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        final Config.Integration.Privonor.Authentication integrationAuth = integration.getAuthentication();
        // Holding the lock here covers both the state read and the setBillingConnectionState
        // inside getLeftOr, making the check and the transition atomic.
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            // Left: a ready future to hand out, right: an authenticated state whose future still has to be extended
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> stage1;
            // Connected means set up but never authenticated; this is the only branch that creates
            // a fresh Authenticated state from scratch.
            if (connectionState instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected connected = (BillingConnectionStatePrivonor.Connected) connectionState;
                Logger.debug("Performing initial authentication.");
                // Recoverable failures of the authenticator are retried by runFutureWithRetry
                // before this future settles.
                final CompletableFuture<Either<BillingResult, AuthPayload>> f = runFutureWithRetry(
                        () -> AuthenticatorFactory.authenticate(integrationAuth, getContext(), threadPool));
                // The failure side of the auth future logs the error and passes the same
                // BillingResult on unchanged. It also asks the main thread to drop back to
                // Connected, so a later call starts authentication anew instead of reusing a
                // failed future.
                stage1 = Either.right(new BillingConnectionStatePrivonor.Authenticated(connected, FutureUtils.mapLeft(f, curStatus -> {
                    Logger.errorD("Authentication failed: " + curStatus.toString());
                    // The reset checks the state again on the main thread, because by then the
                    // client may have been closed or moved on. It only demotes a state that is
                    // still authenticated.
                    scheduleOnMainThread(() -> {
                        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                        }
                    });
                    return curStatus;
                }, threadPool.getExecutorService())));
            } else if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final BillingConnectionStatePrivonor.IAuthenticated iAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = iAuthenticated.getAuthFuture();
                // A finished future means the current token can be used to re-authenticate.
                // flatMapRight only does that when the earlier attempt succeeded; an earlier
                // failure stays in the chain as the result.
                if (authFuture.isDone()) {
                    // Re-authentication also goes through retry. The resulting future replaces the
                    // one in the state, keeping the other fields of the authenticated state.
                    stage1 = Either.right(iAuthenticated.withAuthFutureI(FutureUtils.flatMapRight(authFuture, payload -> runFutureWithRetry(
                            () -> payload.authenticatorWithToken.reauthenticate(getContext(), threadPool)
                    ), threadPool.getExecutorService())));
                } else {
                    // The pending future was stored by an earlier call after the initialization
                    // step was chained to it. Handing it out as is therefore still initializes the
                    // SDKs once it succeeds.
                    stage1 = Either.left(authFuture);
                }
            } else {
                // Disconnected, Connecting or Closed: no authentication is attempted, and the
                // error names Connected as the state needed.
                stage1 = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState("Authentication",
                        BillingConnectionStatePrivonor.Connected.getStaticName(), connectionState)));
            }
            // Only the right-hand case stores a new state. The initialization step is appended
            // first, so every future kept in the state already carries it.
            CompletableFuture<Either<BillingResult, AuthPayload>> future = stage1.getLeftOr(authState -> {
                final BillingConnectionStatePrivonor.IAuthenticated withInit = authState.withAuthFutureI(FutureUtils.map(authState.getAuthFuture(),
                        either -> either.flatMapRight(payload -> {
                            // Only a payload carrying a freshly issued token re-initializes the
                            // SDKs. Other payloads pass through unchanged, so a token that did not
                            // change causes no second init.
                            if (payload instanceof AuthPayload.WithNewToken) {
                                return initPrivonor((AuthPayload.WithNewToken) payload, integrationAuth.projectId,
                                        getConfig().getAnalytics(),
                                        debugOnFinish != null ? watch -> watch.stop("[Authentication] Initialized Privonor", Logger::verbose) : null);
                            }
                            // Non-new-token payloads need no SDK re-initialization and go straight
                            // to the caller.
                            return Either.right(payload);
                        }), threadPool.getExecutorService()));
                // Written while the lock is still held, so the next caller of authenticateAsync
                // sees this future and shares it.
                setBillingConnectionState(withInit);
                return withInit.getAuthFuture();
            });
            // The timing hook runs after the whole chain, initialization included, whether it
            // succeeded or failed; the value passes through unchanged.
            if (debugOnFinish != null) {
                future = FutureUtils.map(future, v -> {
                    debugOnFinish.accept(debugWatch);
                    return v;
                }, threadPool.getExecutorService());
            }
            return future;
        }
    }

    /**
     * Asks the store to create an order for one unit of the requested product and returns a future
     * completed from the SDK callback. The payment options are built from config on the executor:
     * currency and language, UI theme, close button, redirect rules and optional custom
     * parameters. The authenticator argument is not read in this body.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            @NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
            @NonNull Context context,
            @NonNull AuthenticatorWithToken authenticator,
            @NonNull ConfigWithoutIntegration.Common config,
            @NonNull ConfigWithoutIntegration.Payments configPayments,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> debugOnFinish
    ) {
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        // Completed only by the callback below: success gives an OrderInfo, failure a
        // BillingResult.
        final CompletableFuture<Either<BillingResult, OrderInfo>> createOrderFuture = new CompletableFuture<>();
        final ProductDetails productDetails = productDetailsParams.getProductDetails();
        // All option building and the SDK call run off the caller's thread, because
        // launchBillingFlow calls this on the UI thread.
        CompletableFuture.runAsync(() -> {
            Logger.debug(String.format("Started creating an order for a product (sku=%s)", productDetails.getProductId()));
            final ApiCallback<Order> privonorCallback = new ApiCallback<Order>() {
                @Override
                public void onSuccess(Order result) {
                    try {
                        // Building OrderInfo from the response can throw; the catch turns that
                        // into DEVELOPER_ERROR, so the future still completes.
                        final OrderInfo orderInfo = new OrderInfo(result, productDetails.getProductId());
                        FutureUtils.completeAsRight(createOrderFuture, orderInfo);
                        if (debugOnFinish != null) {
                            debugOnFinish.accept(debugWatch);
                        }
                    } catch (Exception ex) {
                        // The debug timer is only stopped on the success path, so failed orders
                        // report no "Formed an order" timing.
                        FutureUtils.completeAsLeft(createOrderFuture, BillingResult.create(
                                BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                String.format(Locale.getDefault(), "Failed to extract a valid access token (sku=%s): %s",
                                        productDetails.getProductId(), ex.getMessage())
                        ));
                    }
                }

                @Override
                public void onFailure(Throwable exc) {
                    // SDK failures become a BillingResult through the same Error mapping that
                    // consume and validate use.
                    FutureUtils.completeAsLeft(createOrderFuture, Error.forApiException(exc).toBillingResult());
                }
            };

            // An explicit redirect URL in config wins; otherwise an app-scheme URL is built from
            // the app's package name, so each app gets its own redirect target.
            final String redirectUrl = Optional.ofNullable(configPayments.getRedirectUrl())
                    .map(URL::toString)
                    .orElseGet(() -> "app://xpayment." + context.getPackageName());
            Logger.debug("Payments redirect URL: " + redirectUrl);
            // Locale resolution order: explicit override first, then the device default if
            // fallback is enabled, else none. With none, both currency and language are sent as
            // null and the backend chooses.
            final Optional<LocaleInfo> configLocale = OptionalUtils.or(config.getLocaleOverride(),
                    () -> OptionalUtils.of(config.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
            // The currency comes from the locale info's own optional currency code, not from the
            // locale. A locale without one sends null currency even when the language is set.
            final String currencyFromConfig = configLocale.flatMap(l -> l.getCurrencyCode().map(NonEmptyString::getString))
                    .orElse(null);
            // Only the language part is sent, so a locale such as en_US goes out as en.
            final String localeFromConfig = configLocale.map(l -> l.getLocale().getLanguage())
                    .orElse(null);
            Logger.debug(String.format(Locale.getDefault(), "PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                    NonEmptyString.of(currencyFromConfig).map(NonEmptyString::toString).orElse("n/a"),
                    NonEmptyString.of(localeFromConfig).map(NonEmptyString::toString).orElse("n/a")));
            // The holders create these defaults on first use and share them afterwards. Fields
            // that config does not override are copied from them.
            final UiProjectSetting defaultUi = UiProjectSettingsDefaultHolder.instance;
            final MobileSettings defaultMobile = MobileSettingsDefaultHolder.instance;
            final UiMobileProjectSettingHeader defaultHeader = UiMobileProjectSettingHeaderDefaultHolder.instance;
            final ConfigWithoutIntegration.Payments.Theme theme = configPayments.getTheme();
            // Custom parameters are only sent along with a custom user ID
            final CustomParameters customParameters = Optional.ofNullable(configPayments.getCustomUserId())
                    .filter(customUserId -> !TextUtils.isEmpty(customUserId))
                    .map(customUserId -> {
                        // Only reached for a non-empty custom user ID, so an empty string produces
                        // no custom parameters at all, not a blank one.
                        final CustomParameters.Builder builder = new CustomParameters.Builder();
                        builder.addParam(CustomParams.CUSTOM_USER_ID, new CustomParameters.Value.String(customUserId));
                        final String customPayload = productDetailsParams.getCustomPayload();
                        // The payload is optional inside the parameters; a null payload leaves
                        // only the user ID entry.
                        if (customPayload != null) {
                            builder.addParam(CustomParams.CUSTOM_PAYLOAD, new CustomParameters.Value.String(customPayload));
                        }
                        return builder.build();
                    })
                    .orElse(null);
            // Close-button visibility comes from config when set. Otherwise it is hidden only when
            // the payment activity is configured as Custom Tabs, and shown in every other case,
            // including no activity config.
            final MobileSettings mobileSettings = new MobileSettings(
                    defaultMobile.getMode(),
                    new UiMobileProjectSettingHeader(
                            OptionalUtils.fold(Optional.ofNullable(configPayments.getCloseButton()),
                                    ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                    () -> !Optional.ofNullable(configPayments.getActivity())
                                            .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                                            .isPresent()),
                            defaultHeader.getCloseButtonIcon()),
                    defaultMobile.getFooter());
            // Size and style come from the theme when set, else from the defaults; every other UI
            // field is copied from the default UiProjectSetting.
            final UiProjectSetting uiSetting = new UiProjectSetting(
                    Optional.ofNullable(theme.getSize())
                            .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                            .orElseGet(defaultUi::getSize),
                    Optional.ofNullable(theme.getStyle())
                            .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                            .orElse(defaultUi.getTheme()),
                    defaultUi.getVersion(),
                    defaultUi.getDesktop(),
                    mobileSettings,
                    defaultUi.getLicenseUrl(),
                    defaultUi.getMode(),
                    defaultUi.getUserAccount(),
                    defaultUi.getGpQuickPaymentButton());
            // Unset config values fall back to condition 3, a 3 second timeout and a "Return Back"
            // button. The condition integer goes through redirectConditionToString before it is
            // sent.
            final SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
                    ConfigWithoutIntegration.Payments.redirectConditionToString(
                            Optional.ofNullable(configPayments.getRedirectCondition()).orElse(3)),
                    Optional.ofNullable(configPayments.getRedirectTimeoutSecs()).orElse(3),
                    "any",
                    Optional.ofNullable(configPayments.getRedirectButtonText()).orElse("Return Back"));
            // Only the UI settings, redirect URL and redirect policy are filled; the other project
            // settings are sent as null.
            final PaymentProjectSettings projectSettings = new PaymentProjectSettings(uiSetting, null, redirectUrl, redirectPolicy, null, null);
            // The sandbox flag travels with each order, so the same build can create test or live
            // orders depending on config.
            final PaymentOptions paymentOptions = new PaymentOptions(
                    currencyFromConfig,
                    localeFromConfig,
                    null,
                    config.isSandboxEnabled(),
                    projectSettings,
                    customParameters);

            // Orders are always placed for a quantity of 1. The optional external transaction ID
            // from the params is passed through, or null when absent.
            XStore.createOrderByItemSku(
                    privonorCallback,
                    productDetails.getProductId(),
                    paymentOptions,
                    1L,
                    (String) productDetailsParams.getExternalTransactionId().orElse(null)
            );
        }, threadPool.getExecutorService());
        // Returned at once, while the SDK call is still pending on the executor.
        return createOrderFuture;
    }

    /**
     * Maps the shared virtual-item list future to the product details asked for by one query, and
     * wraps it for the refcounted cache. Several queries with different product lists can sit on
     * the same fetched-items future, each computing its own subset.
     */
    @AnyThread
    @NonNull
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
            @NonNull QueryProductDetailsParams queryParams,
            @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
            boolean configSkipNonexistent,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> debugOnFinish
    ) {
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        // Only runs the matching when the fetch succeeded; a fetch failure passes through as the
        // query's result.
        final CompletableFuture<Either<BillingResult, List<ProductDetails>>> unifiedFuture = FutureUtils.map(fetchedVirtualItemsFuture, items -> items.flatMapRight(lst -> {
            // Logs each fetched item's sku, type, price (decimal amount and currency, or n/a) and
            // locale before matching, to help trace mismatched SKUs.
            Logger.debug(String.format(Locale.getDefault(), "Fetched %d virtual item(s): [\n%s\n]", lst.size(),
                    ListUtils.reduceToString(lst, item -> "    -> sku=" + item.getVirtualItem().getSku()
                            + "|type=" + item.getVirtualItem().getType()
                            + "|price=" + Optional.ofNullable(item.getVirtualItem().getPrice())
                            .flatMap(p -> {
                                return Optional.ofNullable(p.getAmountDecimal())
                                        .map(amountDec -> String.valueOf(amountDec) + ";" + p.getCurrencyId());
                            })
                            .orElse("n/a")
                            + "|locale=" + item.getLocale().map(Locale::toString).orElse("n/a")
                            + ")", "\n")));
            // For all requested product IDs a matching virtual item ID is checked.
            final Either<BillingResult, List<ProductDetails>> processResult = queryParams.getProductList().parallelStream()
                    .reduce(
                            /* identity */ Either.<BillingResult, List<ProductDetails>>right(Collections.emptyList()),
                            (either, product) -> either.flatMapRight(productsDetails -> lst.parallelStream()
                                    .filter(item -> TextUtils.equals(item.getVirtualItem().getSku(), product.getProductId()))
                                    .findFirst()
                                    // We map each item to a resulting product details list
                                    .map(item -> ProductDetails.fromFetchedVirtualItem(item)
                                            .mapRight(productDetail -> {
                                                // We have the product detail, construct a new resulting list
                                                final int newLen = productsDetails.size() + 1;
                                                // A new list is built at each step instead of adding
                                                // to the old one. The identity is an immutable empty
                                                // list, and partial results of a parallel reduce
                                                // must not be changed in place.
                                                final List<ProductDetails> resultingList = new ArrayList<>(newLen);
                                                resultingList.addAll(productsDetails);
                                                resultingList.add(productDetail);
                                                return resultingList;
                                            })
                                    )
                                    .orElseGet(() -> {
                                        // No such product was found, depending on our settings we either skip it or error out
                                        final String errMsg = String.format("Requested product (sku=%s) not available",
                                                product.getProductId());
                                        // Example: a request for [a, b] where only a exists gives
                                        // [a] with skipping on, and ITEM_UNAVAILABLE naming b with
                                        // skipping off. In both cases the result keeps the order
                                        // of the request list.
                                        if (configSkipNonexistent) {
                                            Logger.warn(errMsg);
                                            return Either.right(productsDetails);
                                        } else {
                                            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, errMsg));
                                        }
                                    })
                            ),
                            (either1, either2) -> either1.flatMapRight(lst1 -> either2.mapRight(lst2 -> {
                                        // Merge two presumably successfully computed lists into one
                                        final int newLen = lst1.size() + lst2.size();
                                        // Once either half has failed, flatMapRight and mapRight
                                        // keep that failure, so one missing product fails the
                                        // whole merged result.
                                        final List<ProductDetails> resultingList = new ArrayList<>(newLen);
                                        resultingList.addAll(lst1);
                                        resultingList.addAll(lst2);
                                        return resultingList;
                                    })
                            ))
                    // Check that at least one product was matched
                    .flatMapRight(lst1 -> {
                        // Skipping can drop every requested product. An empty result becomes
                        // ITEM_UNAVAILABLE listing all requested IDs, never an empty success.
                        if (lst1.isEmpty()) {
                            final String msg = String.format(Locale.getDefault(), "No requested products could be fetched [%s]",
                                    ListUtils.reduceToString(queryParams.getProductList(), QueryProductDetailsParams.Product::getProductId));
                            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, msg));
                        } else {
                            return Either.right(lst1);
                        }
                    });
            // Timed once per query, after matching, no matter whether it succeeded.
            if (debugOnFinish != null)
                debugOnFinish.accept(debugWatch);

            return processResult;
        }), threadPool.getExecutorService());
        // The request object lets queryProductDetailsAsync count the waiters on this future and
        // remove it from the cache when the last one finishes.
        return new QueryProductsDetailsRequest(unifiedFuture);
    }

    /**
     * Reads the user's inventory page by page and returns every item gathered. Failed pages end
     * the fetch early, so the result is always a success, possibly with an empty list.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> fetchInventoryItemsAsync(
            int requestedItemLimit,
            @NonNull BiFunction<Integer, Integer, Boolean> shouldStopFunction,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> debugOnFinish
    ) {
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        // The page size is clamped into 0..MAX_ITEM_COUNT_PER_PAGE, so a request of -5 asks for
        // pages of 0, and one above the maximum asks for the maximum.
        final int zeroClampRequestedLimit = Math.max(0, Math.min(requestedItemLimit, PagedFetcher.MAX_ITEM_COUNT_PER_PAGE));
        // PagedFetcher calls this lambda with the next offset and limit and stops on a finished
        // result. No call can be made before the previous page has been decided.
        final CompletableFuture<Optional<List<InventoryResponse.Item>>> future = PagedFetcher.fetch(zeroClampRequestedLimit, threadPool.getExecutorService(), (offset, limit) -> {
            // Stop fetching once the client is no longer authenticated
            if (shouldStopFunction.apply(offset, limit)) {
                // Leaving the authenticated state ends paging quietly with no more items, instead
                // of failing the future.
                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
            }
            final CompletableFuture<Optional<InventoryResponse>> rawInventoryFuture = new CompletableFuture<>();
            try {
                // The SDK call takes limit before offset, the reverse of the lambda's parameter
                // order.
                XInventory.getInventory(new ApiCallback<InventoryResponse>() {
                    @Override
                    public void onSuccess(InventoryResponse result) {
                        rawInventoryFuture.complete(Optional.ofNullable(result));
                    }

                    @Override
                    public void onFailure(Throwable exc) {
                        Logger.errorD("Failed to fetch an inventory", exc);
                        // A failed page is logged and treated as no data, which ends the fetch
                        // below; pages already fetched are kept.
                        rawInventoryFuture.complete(Optional.empty());
                    }
                }, limit, offset);
            } catch (Exception ex) {
                Logger.errorD("Caught an exception during inventory items fetching", ex);
                // Exceptions thrown synchronously by the SDK call also end the fetch this way, so
                // the future always completes.
                rawInventoryFuture.complete(Optional.empty());
            }
            // A page that arrived always asks for another page here; fetching stops only on an
            // empty response, a failure or the stop check.
            return FutureUtils.map(rawInventoryFuture, rawInventoryOpt -> OptionalUtils.fold(rawInventoryOpt,
                    inv -> PagedFetcher.FetchResult.forContinue(inv.getItems()),
                    PagedFetcher.FetchResult::forFinished
            ), threadPool.getExecutorService());
        });
        // The debug timer covers every page together, not single requests.
        return FutureUtils.map(future, opt -> {
                    if (debugOnFinish != null) {
                        debugOnFinish.accept(debugWatch);
                    }
                    // An empty outcome from the fetcher becomes an empty success list, so an empty
                    // or unreachable inventory reads as "no purchases".
                    return Either.right(opt.orElseGet(new EmptyListSupplier<>()));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Reads every virtual item in the catalogue page by page, using the requested locale, and tags
     * each item with a locale. Unlike the inventory fetch, no result at all is an ITEM_UNAVAILABLE
     * error.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
            int requestedItemLimit,
            @Nullable LocaleInfo requestedLocale,
            @NonNull BiFunction<Integer, Integer, Boolean> shouldStopFunction,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> debugOnFinish
    ) {
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        // Same clamp as the inventory fetch: the limit is kept within 0..MAX_ITEM_COUNT_PER_PAGE.
        final int zeroClampRequestedLimit = Math.max(0, Math.min(requestedItemLimit, PagedFetcher.MAX_ITEM_COUNT_PER_PAGE));
        final Optional<LocaleInfo> requestedLocaleOpt = Optional.ofNullable(requestedLocale);
        // With no requested locale, language and country are both sent as null and the backend
        // uses its own defaults.
        final String requestedLocaleLang = requestedLocaleOpt.map(li -> li.getLocale().getLanguage()).orElse(null);
        final String requestedLocaleCountry = requestedLocaleOpt.map(li -> li.getLocale().getCountry()).orElse(null);
        // The second placeholder always prints false, matching the constant geo-locale flag passed
        // to the SDK below.
        Logger.debug(String.format(Locale.getDefault(), "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
                requestedLocaleOpt
                        .map(LocaleInfo::toString)
                        .orElse("n/a"),
                Boolean.FALSE
        ));

        // Each page request checks the stop function first, so paging ends once the client leaves
        // the authenticated state.
        final CompletableFuture<Optional<List<FetchedVirtualItem>>> future = PagedFetcher.fetch(zeroClampRequestedLimit, threadPool.getExecutorService(), (offset, limit) -> {
            // Stop fetching once the client is no longer authenticated
            if (shouldStopFunction.apply(offset, limit)) {
                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
            }
            final CompletableFuture<Optional<VirtualItemsResponse>> rawItemsFuture = new CompletableFuture<>();
            try {
                // Arguments go by name: page size, offset, language and country from the requested
                // locale, and a constant false flag.
                XStore.getVirtualItems(new ApiCallback<VirtualItemsResponse>() {
                            @Override
                            public void onSuccess(VirtualItemsResponse result) {
                                rawItemsFuture.complete(Optional.ofNullable(result));
                            }

                            @Override
                            public void onFailure(Throwable exc) {
                                Logger.errorD("Failed to fetch virtual items", exc);
                                // As with inventory, a failed page ends paging without failing the
                                // whole fetch.
                                rawItemsFuture.complete(Optional.empty());
                            }
                        },
                        /* limit */ limit,
                        /* offset */ offset,
                        /* locale */ requestedLocaleLang,
                        null,
                        /* country */ requestedLocaleCountry,
                        Boolean.FALSE
                );
            } catch (Exception ex) {
                Logger.errorD("Caught an exception during virtual items fetching", ex);
                rawItemsFuture.complete(Optional.empty());
            }
            return FutureUtils.map(rawItemsFuture, rawItemsOpt -> OptionalUtils.fold(rawItemsOpt, raw -> {
                        // Each item gets the geo-locale reported by the response, or else the
                        // requested locale, or null when neither exists.
                        final List<FetchedVirtualItem> lst = raw.getItems().stream()
                                .map(item -> new FetchedVirtualItem(
                                        item,
                                        OptionalUtils.or(Optional.ofNullable(raw.getGeoLocale()),
                                                        () -> requestedLocaleOpt.map(LocaleInfo::getLocale))
                                                .orElse(null)
                                ))
                                .collect(Collectors.toList());
                        // The response's has-more flag decides paging here, unlike the inventory
                        // fetch, which keeps going until a page comes back empty or fails.
                        if (raw.getHasMore()) {
                            return PagedFetcher.FetchResult.forContinue(lst);
                        } else {
                            return PagedFetcher.FetchResult.forFinished(lst);
                        }
                    },
                    PagedFetcher.FetchResult::forFinished
            ), threadPool.getExecutorService());
        });
        return FutureUtils.map(future, opt -> {
                    if (debugOnFinish != null)
                        debugOnFinish.accept(debugWatch);

                    // An empty outcome from the fetcher becomes ITEM_UNAVAILABLE, which can make
                    // the query's runFutureWithRetry try again if that result counts as
                    // recoverable.
                    return Either.ofOptional(opt, () -> BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No products available"));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Stop predicate for paged fetches. It reads the state object that was current when the fetch
     * started and ignores offset and limit; the tag only labels the log line.
     */
    @AnyThread
    private static boolean shouldStopPagedFetch(
            int offset, int limit, @NonNull IBillingConnectionStatePrivonor state, @NonNull String fetchTag) {
        if (!state.isAuthenticated()) {
            Logger.verbose(String.format(
                    "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    fetchTag,
                    BillingConnectionStatePrivonor.Authenticated.getStaticName()
            ));
            return true;
        }
        return false;
    }

    /**
     * Turns a paid order into a one-element purchase list. The purchase token is a new random UUID
     * on each call, and the order ID is passed as a string together with the optional original
     * order ID.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(@NonNull OrderInfo orderInfo,
                                                                                 @Nullable String originalOrderIdOpt) {
        try {
            // The purchase factory can fail through its Either or by throwing; fold keeps its own
            // error, and the catch below handles throws.
            return Purchase.createFromPrivonorPaymentStatus(
                    orderInfo.sku, UUID.randomUUID().toString(),
                    String.valueOf(orderInfo.orderId), originalOrderIdOpt)
                    .fold(Either::left, purchase -> Either.right(Collections.singletonList(purchase)));
        } catch (Exception ex) {
            // An exception during creation is mapped to response code 5 with the sku in the
            // message, so the listener still gets a result.
            return Either.left(BillingResult.create(
                    5,
                    String.format(Locale.getDefault(), "Failed to create a payment result (sku=%s)", orderInfo.sku)
            ));
        }
    }

    /**
     * A plain volatile read; callers that need the value to stay the same while they act on it
     * must hold the lock.
     */
    @AnyThread
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return this.connectionState;
    }

    /**
     * Sets the analytics metadata, then initializes XStore and XInventory with the project ID and
     * the new token. It runs inside the auth future chain, so callers get their payload only after
     * the SDKs hold the current token.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, AuthPayload> initPrivonor(
            @NonNull AuthPayload.WithNewToken payload,
            @NonNull ProjectId projectId,
            @NonNull ConfigWithoutIntegration.Analytics analytics,
            @Nullable Consumer<StartStopWatch> debugOnFinish) {
        final StartStopWatch debugWatch = debugOnFinish != null ? new StartStopWatch() : null;
        final AuthToken authToken = payload.authenticatorWithToken.authToken;

        try {
            // Analytics is set before the SDK init calls, so the first SDK requests can already
            // carry the SDK and engine metadata.
            initPrivonorAnalytics(analytics);
            XStore.init(projectId.value, authToken.getToken());
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception ex) {
            // Any exception from the init calls fails the authentication result with ERROR, and
            // the failed future is then handled like any other failed authentication.
            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to initialize XStore and XInventory", ex));
        }
        Logger.verbose("Initialized Privonor subsystems.");

        if (debugOnFinish != null) {
            debugOnFinish.accept(debugWatch);
        }

        // The same payload comes back on success, so callers still see the new token.
        return Either.right(payload);
    }


    /**
     * Writes the same four values (SDK name, SDK version, game engine, engine version) into the
     * login, store, inventory and payments analytics helpers, so every subsystem reports the same
     * identity.
     */
    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analytics) {
        // A missing engine name or version is sent as an empty string, never null.
        final String gameEngine = Optional.ofNullable(analytics.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(analytics.getGameEngineVersion()).orElse("");

        AnalyticsUtils.setSdk("mobile");
        AnalyticsUtils.setSdkVersion("2.1.11-alpha");
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("2.1.11-alpha");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("2.1.11-alpha");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("2.1.11-alpha");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    /**
     * Runs the future from the factory through AsyncRetryScheduler. A recoverable failure asks for
     * another attempt, a non-recoverable one ends retrying, and a success ends with that value.
     * Each attempt calls the factory again, so the work starts fresh each time.
     */
    @AnyThread
    @NonNull
    <T> CompletableFuture<Either<BillingResult, T>> runFutureWithRetry(
            @NonNull Supplier<CompletableFuture<Either<BillingResult, T>>> futureFactory
    ) {
        // The inner future only ever ends with an Action on the left or the original success on
        // the right, which is the shape the scheduler expects.
        final CompletableFuture<Optional<Either<BillingResult, T>>> future = AsyncRetryScheduler.run(() ->
                FutureUtils.flatMap(futureFactory.get(), e -> e.fold(
                        left -> FutureUtils.completedAsLeft(left.isRecoverable() ? AsyncRetryScheduler.Action.forTryAgain() : AsyncRetryScheduler.Action.forTerminate()),
                        right -> FutureUtils.completedAsRight(e)
                ), this.threadPool.getExecutorService()));
        // The scheduler reports an Optional; an empty result becomes INTERNAL_ERROR, so callers
        // always get an Either.
        return FutureUtils.map(future, opt -> opt.orElseGet(() -> Either.left(BillingResultHelper.INTERNAL_ERROR)), this.threadPool.getExecutorService());
    }

    /**
     * No lock is taken here; callers that read the state before writing hold synchronized (this)
     * themselves.
     */
    @AnyThread
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor newState) {
        this.connectionState = newState;
    }

    /**
     * Acknowledgement has no backend counterpart, so the listener always receives NOT_SUPPORTED on
     * the main thread.
     */
    @Override
    @AnyThread
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Consumes one unit of the item named in the purchase token from the user's inventory, then
     * reports the token back to the listener. Nothing is reported when the client is already
     * closed.
     */
    @Override
    @AnyThread
    public void consumeAsync(@NonNull ConsumeParams params,
                             @NonNull ConsumeResponseListener listener) {
        // A closed client ignores the call and never invokes the listener.
        if (getBillingConnectionStateInternal().isClosed()) return;

        // The total watch is created before any async work, so its reading includes queueing on
        // the executor.
        final StartStopWatch debugWatch = getConfig().getCommon().debugEnabled ?
                new StartStopWatch() : null;

        // Completed from one of four places: a token parse error, SDK success, SDK failure, or a
        // wrong-state or exception path.
        final CompletableFuture<Either<BillingResult, String>> consumeFuture = new CompletableFuture<>();

        CompletableFuture.runAsync(() -> {
            // Parsing the token runs on the executor; a token that cannot be parsed goes to the
            // listener as the parse error's BillingResult.
            DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken()).voidFold(
                    left -> FutureUtils.completeAsLeft(consumeFuture, left.toBillingResult()),
                    right -> {
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                        // No authentication is started here; consuming needs an authenticated
                        // state to already exist.
                        if (connectionState.isAuthenticated()) {
                            try {
                                StartStopWatch debugWatchForConsume = debugWatch != null ? new StartStopWatch() : null;
                                // Always consumes a quantity of 1 for the token's sku; the null
                                // argument is passed as is.
                                XInventory.consumeItem(right.getSku(), 1L, null, new ApiCallback<CallbackStatus>() {
                                    @Override
                                    public void onSuccess(@NonNull CallbackStatus callbackStatus) {
                                        if (debugWatchForConsume != null)
                                            debugWatchForConsume.stop("[Consume] Consumed an item", Logger::verbose);

                                        // On success the result is the same purchase token the
                                        // caller passed in, not anything returned by the SDK.
                                        FutureUtils.completeAsRight(consumeFuture, params.getPurchaseToken());
                                    }

                                    @Override
                                    public void onFailure(@NonNull Throwable exc) {
                                        Logger.errorD(String.format("Failed to consume an item (sku=%s)", right.getSku()), exc);

                                        // Backend failures go through the shared Error mapping to
                                        // a BillingResult.
                                        FutureUtils.completeAsLeft(consumeFuture, Error.forApiException(exc).toBillingResult());
                                    }
                                });
                            } catch (Exception ex) {
                                Logger.errorD(String.format("Failed to consume an item (sku=%s)", right.getSku()), ex);

                                // An exception thrown by the SDK call itself is reported as
                                // INTERNAL_ERROR rather than its mapped error.
                                FutureUtils.completeAsLeft(consumeFuture, BillingResultHelper.INTERNAL_ERROR);
                            }
                        } else {
                            // The error names the authenticated state as the one needed and
                            // reports the state found.
                            FutureUtils.completeAsLeft(consumeFuture, BillingResult.forWrongState(/* operationName */ "Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState));
                        }
                    }
            );
        }, threadPool.getExecutorService());
        // The listener is called on the main thread and only while not closed, so closing the
        // client silences results still in flight.
        FutureUtils.ifCompleted(consumeFuture, either -> {
            if (debugWatch != null)
                debugWatch.stop("[Consume] Total", Logger::verbose);

            scheduleOnMainThread(() -> {
                // The state is read again on the main thread, because the client may have closed
                // while the consume was pending.
                getBillingConnectionStateInternal().ifNotClosed(() ->
                        either.voidFold(
                                bad -> listener.onConsumeResponse(bad, null),
                                ret -> listener.onConsumeResponse(BillingResultHelper.OK, ret)
                        ));
            });
        }, threadPool.getExecutorService());
    }

    /**
     * Moves the client to Closed and shuts down the executor. A Closed state cannot be left:
     * startConnection refuses it, and listeners guarded by ifNotClosed stay silent.
     */
    @Override
    @AnyThread
    public void endConnection() {
        final ExecutorService executorService;
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionStateNow = getBillingConnectionStateInternal();
            // Closed and Disconnected are left as they are; any other state, including in-flight
            // or authenticated ones, is replaced by Closed.
            if (!(connectionStateNow.isClosed() || connectionStateNow.isDisconnected())) {
                this.setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }
            // The executor is read under the lock but shut down outside it, so interrupting
            // running tasks does not happen while the lock is held.
            executorService = threadPool.getExecutorService();
        }
        // shutdownNow interrupts running tasks and drops queued ones, so futures waiting on those
        // tasks may never complete. Because the state is already Closed, no listener will be
        // called for them.
        executorService.shutdownNow();
    }

    /**
     * Authenticates, reusing or re-authenticating as authenticateAsync decides, and hands the
     * token to the callback on the main thread.
     */
    @Override
    @AnyThread
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        // A closed client ignores the call, and the callback is never invoked.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration config = getConfig();
        final StartStopWatch debugWatch = config.getCommon().debugEnabled ?
                new StartStopWatch() : null;
        // Calling this can itself trigger authentication, or re-authentication when a finished
        // session already exists.
        final CompletableFuture<Either<BillingResult, AuthPayload>> futureOuter = authenticateAsync(debugWatch != null ?
                (watch) -> watch.stop("[GetAuthenticationToken] Authenticated", Logger::verbose) : null);

        // Unlike the other operations, the callback is not checked with ifNotClosed, so it can
        // still fire after the client closes.
        FutureUtils.ifCompleted(futureOuter, either -> scheduleOnMainThread(() -> {
            either.voidFold(
                    bad -> callback.onAuthenticationTokenReceived(bad, null),
                    ok -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, ok.authenticatorWithToken.authToken)
            );
        }), threadPool.getExecutorService());
    }

    /**
     * Billing config is not supported; the listener always gets NOT_SUPPORTED and a null config.
     */
    @AnyThread
    @Override
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params,
                                      @NonNull BillingConfigResponseListener listener) {
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Exposes the internal state through the general interface, so outside code can test it
     * without knowing the concrete state classes.
     */
    @Override
    @AnyThread
    @NonNull
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * Only PRODUCT_DETAILS is reported as supported; any string not listed gives UNKNOWN_FEATURE.
     */
    @Override
    @AnyThread
    @NonNull
    public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case BillingClient.FeatureType.IN_APP_MESSAGING:
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case BillingClient.FeatureType.PRODUCT_DETAILS:
                return BillingResultHelper.OK;
            case BillingClient.FeatureType.BILLING_CONFIG:
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY:
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case BillingClient.FeatureType.SUBSCRIPTIONS:
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    /**
     * Starts a one-item purchase and returns OK as soon as the async chain is queued. The purchase
     * outcome arrives later through the purchases-updated listener. The chain is: authenticate,
     * create the order with retry, open the proxy activity on the main thread, then settle
     * payOrderFuture from one of its callbacks.
     */
    @Override
    @UiThread
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // Checks here return their error directly, since nothing async has been queued yet.
        if (getBillingConnectionStateInternal().isClosed()) return BillingResultHelper.SERVICE_DISCONNECTED;
        final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = params.productDetailsParamsList;
        // An empty list and a list of more than one product are both refused before any network
        // work.
        if (productDetailsParamsList.isEmpty()) return BillingResultHelper.EMPTY_SKU_LIST;
        else if (productDetailsParamsList.size() > 1) {
            // Multi-item purchases are not supported
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }
        final ConfigWithoutIntegration config = getConfig();
        final ConfigWithoutIntegration.Common configCommon = config.getCommon();
        final ConfigWithoutIntegration.Payments configPayments = config.getPayments();

        final StartStopWatch debugWatch = configCommon.debugEnabled ?
                new StartStopWatch() : null;
        final boolean sandboxMode = configCommon.isSandboxEnabled();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxMode);

        // The single entry's product is what gets ordered; its custom payload and external
        // transaction ID travel with the order.
        final BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsList.get(0);

        // Authentication runs first; if it fails, order creation is skipped and the failure
        // reaches the listener.
        final CompletableFuture<Either<BillingResult, AuthPayload>> futureOuter = authenticateAsync(debugWatch != null ?
                (watch) -> watch.stop("[LaunchBillingFlow] Authenticated", Logger::verbose) : null);

        // Order creation runs only after successful authentication. A failure counted as
        // recoverable makes runFutureWithRetry build the whole order request again.
        final CompletableFuture<Either<BillingResult, OrderInfo>> futureInner = FutureUtils.flatMapRight(futureOuter,
                authPayload -> runFutureWithRetry(() -> createOrderAsync(
                        /* productDetailsParams */ productDetailsParams,
                        /* context */ getContext(),
                        /* authenticator */ authPayload.authenticatorWithToken,
                        /* config */ configCommon,
                        /* configPayments */ configPayments,
                        /* threadPool */ threadPool,
                        /* debugOnFinish */
                        debugWatch != null ? (watch) -> watch.stop("[LaunchBillingFlow] Formed an order", Logger::verbose) : null
                )),
                threadPool.getExecutorService());
        // The payment UI has to be started from the main thread, so the rest of the flow moves
        // there once the order exists.
        FutureUtils.ifCompleted(futureInner, either -> scheduleOnMainThread(() -> {
            // A single future collects the outcome from each branch below: order failure, wrong
            // state, proxy failure, background token, or activity result.
            final CompletableFuture<Either<BillingResult, List<Purchase>>> payOrderFuture = new CompletableFuture<>();
            either.voidFold(
                    bad -> FutureUtils.completeAsLeft(payOrderFuture, bad),
                    orderInfo -> {
                        Logger.debug(String.format(Locale.getDefault(), "Created an order for a product (sku=%s order_id=%d)",
                                orderInfo.sku, orderInfo.orderId));
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                        // The state is checked again after order creation, since the client may
                        // have been closed or reset while the order was being made.
                        if (connectionState.isAuthenticated()) {
                            try {
                                // The proxy activity calls back in one of two ways: it asks for
                                // the payment UI intent and later passes on the activity result,
                                // or it handles a background payment token without any UI.
                                ProxyActivity.open(activity, new ProxyActivity.Callback() {
                                    @Override
                                    public void openPaymentUi(CallbackStatus open) {
                                        // The intent is built from the order, the configured
                                        // activity kind and the sandbox flag. The fixed request
                                        // code lets resolvePayment recognise the result.
                                        final Intent intentUi = orderInfo.buildPaymentUi(activity, configPayments.getActivity(), sandboxMode);
                                        open.success(RC_PRIVONOR_PAYMENT, intentUi);
                                    }

                                    @Override
                                    public void handleBackgroundPaymentToken(CallbackStatus success) {
                                        // In the background-token path the original order ID comes
                                        // from the configured token. The purchase is reported
                                        // without polling the order status.
                                        final String originalOrderId = orderInfo.buildTransactionIdFromBackgroundPaymentToken(configPayments.getBackgroundPaymentToken());
                                        final Either<BillingResult, List<Purchase>> resultEither = createBillingFlowResult(orderInfo, originalOrderId);
                                        // completeEither passes the success or error through to
                                        // the listener unchanged.
                                        FutureUtils.completeEither(payOrderFuture, resultEither);
                                        success.success();
                                    }

                                    @Override
                                    public void handleActivityResult(int requestCode, int resultCode, Intent data, CallbackStatus result) {
                                        try {
                                            // Resolve the payment result passed on from the proxy activity
                                            final Either<BillingResult, Uri> resolveResult = PrivonorInternalHacks.resolvePayment(requestCode, resultCode, data,
                                                    getConfig().getAuthentication().responseUrlScheme,
                                                    getConfig().getAuthentication().responseUrlHost);
                                            // A failed resolution means the payment UI reported an
                                            // error through its redirect; it becomes the
                                            // listener's error with no status poll.
                                            if (resolveResult.isLeft()) {
                                                final Error error = Error.forErrorInfo(resolveResult.getLeft());
                                                Logger.errorD("Payment has errored out with an error: " + error);

                                                // A successful resolution is not trusted alone. The
                                                // order status is polled with the shared constant
                                                // policy until it reads DONE; failed polls count as
                                                // another try. Paid orders become a purchase that
                                                // carries the completed order ID, and orders still
                                                // unpaid at the end give code 6.
                                                FutureUtils.completeAsLeft(payOrderFuture, error.toBillingResult());
                                            } else if (FLAG_CHECK_ORDER_STATUS_AFTER_PURCHASING) {
                                                // Back through the response URL: the order's status, asked again while
                                                // it is not paid, tells whether the purchase went through.
                                                FutureUtils.ifCompleted(AsyncRetryScheduler.run(OrderStatusRetryPolicyHolder.getRetryPolicy(),
                                                        () -> FutureUtils.map(Server.getOrderStatusAsync(orderInfo.accessToken, sandboxMode, threadPool),
                                                                status -> status.<AsyncRetryScheduler.Action>mapLeft(failure -> AsyncRetryScheduler.Action.forTryAgain())
                                                                        .flatMapRight(info -> Either.ofBoolean(info.getStatus() == InvoicesDataResponse.Status.DONE,
                                                                                AsyncRetryScheduler.Action::forTryAgain, () -> info)),
                                                                threadPool.getExecutorService())),
                                                        paid -> FutureUtils.completeEither(payOrderFuture, OptionalUtils.fold(paid,
                                                                info -> createBillingFlowResult(orderInfo, info.getCompletedOrderId().map(String::valueOf).orElse(null)),
                                                                () -> Either.left(BillingResult.create(6, String.format(Locale.getDefault(),
                                                                        "The order has not been paid (order_id=%d)", orderInfo.orderId))))),
                                                        threadPool.getExecutorService());
                                            }
                                        } catch (Exception ex) {
                                            // Any exception while handling the result is reported
                                            // as code 6, so payOrderFuture completes even when
                                            // resolution throws.
                                            Logger.errorD("Payment handling caught an exception: ", ex);

                                            FutureUtils.completeAsLeft(payOrderFuture, BillingResult.create(
                                                    6, "Internal error occurred during payment"
                                            ));
                                        }

                                        // The proxy is told the result was handled right away,
                                        // even while the status poll is still running.
                                        result.success();
                                    }
                                });
                            } catch (Exception ex) {
                                // Failing to open the proxy activity completes the purchase with
                                // code 6 and the exception attached.
                                Logger.errorD("Failed to start a proxy activity for payment flow: ", ex);

                                FutureUtils.completeAsLeft(payOrderFuture, BillingResult.create(
                                        6, "Failed to start payment flow", ex
                                ));
                            }
                        } else {
                            // The error names the authenticated state as the one needed and
                            // reports the state found, so the listener can tell the client had
                            // been reset.
                            FutureUtils.completeAsLeft(payOrderFuture, BillingResult.forWrongState(/* operationContext */ "LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState));
                        }
                    }
            );
            // The total watch covers everything from the call until the purchase outcome,
            // including time spent in the payment UI.
            FutureUtils.ifCompleted(payOrderFuture, payFutureEither -> {
                if (debugWatch != null)
                    debugWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);

                scheduleOnMainThread(() -> {
                    // Results reach the shared purchases listener, not a per-call one, and are
                    // dropped when the client has closed meanwhile.
                    getBillingConnectionStateInternal().ifNotClosed(() -> payFutureEither.voidFold(
                            bad -> getListener().onPurchasesUpdated(bad, null),
                            ret -> getListener().onPurchasesUpdated(BillingResultHelper.OK, ret)
                    ));
                });
            }, threadPool.getExecutorService());
        }), threadPool.getExecutorService());
        // OK here only means the flow was queued; the real outcome comes later through the
        // listener.
        return BillingResultHelper.OK;
    }

    /**
     * Fetches the product catalogue once per authenticated session and answers each query from it.
     * Queries with the same signature that overlap in time share one cached request, and a
     * reference count removes the entry once the last waiter is done.
     */
    @Override
    @AnyThread
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams queryParams,
                                         @NonNull ProductDetailsResponseListener listener) {
        // A closed client ignores the call and never answers the listener.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration config = getConfig();
        final ConfigWithoutIntegration.Common configCommon = config.getCommon();
        final StartStopWatch debugWatch = configCommon.debugEnabled ?
                new StartStopWatch() : null;
        // Authentication comes first; its failure goes straight to the listener without touching
        // the cache.
        final CompletableFuture<Either<BillingResult, AuthPayload>> futureOuter = authenticateAsync(debugWatch != null ?
                (watch) -> watch.stop("[QueryProductDetails] Authenticated", Logger::verbose) : null);

        // The success branch runs on the executor and picks or creates the request under the lock.
        FutureUtils.voidFold(futureOuter, bad -> scheduleOnMainThread(() -> {
            getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(bad, null));
        }), ok -> {
            // The signature is the cache key; queries that give equal signatures share one
            // request.
            final QueryProductDetailsParams.Signature requestSignature = queryParams.getSignature();
            // The lock makes the cache lookup, the refcount update and the possible state change
            // to AuthenticatedWithProducts atomic.
            synchronized (this) {
                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                // Left: a state to create a new request with, right: an already cached request
                final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> innerFutureOpt;
                // Products have already been fetched or are being fetched in this state; only a
                // matching query request may exist.
                if (connectionState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                    final BillingConnectionStatePrivonor.AuthenticatedWithProducts connectionStateWithProducts = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) connectionState;
                    final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> reqCache = connectionStateWithProducts.productsRequests;
                    final QueryProductsDetailsRequest cacheEntry = reqCache.get(requestSignature);
                    // A hit means another caller is waiting on the same request; its count goes up
                    // so that entry stays until both callers finish.
                    if (cacheEntry != null) {
                        // Request objects are replaced rather than changed in place; replace swaps
                        // the entry for the copy with the higher count.
                        final QueryProductsDetailsRequest refIncRequest = cacheEntry.withIncRefCount();
                        reqCache.replace(requestSignature, refIncRequest);
                        innerFutureOpt = Optional.of(Either.right(refIncRequest));
                        Logger.debug(String.format(Locale.getDefault(), "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                                requestSignature, refIncRequest.refCount));
                    } else {
                        // No cached request yet: the existing catalogue future is reused and only
                        // the matching step is added below.
                        innerFutureOpt = Optional.of(Either.left(connectionStateWithProducts));
                        Logger.debug(String.format(Locale.getDefault(), "No existing pending request for products details could be found in the cache (signature=%s)", requestSignature));
                    }
                } else if (connectionState instanceof BillingConnectionStatePrivonor.Authenticated) {
                    // First query in this session: the catalogue fetch starts now and is stored in
                    // a new AuthenticatedWithProducts state, so later queries reuse it.
                    final BillingConnectionStatePrivonor.Authenticated connectionStateWithoutProducts = (BillingConnectionStatePrivonor.Authenticated) connectionState;
                    // Locale resolution matches order creation: override, then the device default
                    // if fallback is enabled, else none.
                    final Optional<LocaleInfo> preferredLocaleOpt = OptionalUtils.or(configCommon.getLocaleOverride(),
                            () -> OptionalUtils.of(configCommon.isFallbackToDeviceLocale(), LocaleInfo::getDefault));

                    // The paged fetch asks for pages of 50 items, clamped inside the fetch, and
                    // stops once the state seen now is no longer authenticated.
                    final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture =
                            runFutureWithRetry(() -> fetchVirtualItemsAsync(
                                            /* limit */ 50,
                                            /* locale */ preferredLocaleOpt.orElse(null),
                                            /* shouldStopFunction */
                                            (offset, limit) -> shouldStopPagedFetch(offset, limit, connectionState, "QueryProductDetails"),
                                            /* threadPool */ this.threadPool,
                                            debugWatch != null ?
                                                    watch -> watch.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose)
                                                    : null)
                            );

                    // The new state wraps the current authenticated state and adds the catalogue
                    // future.
                    final BillingConnectionStatePrivonor.AuthenticatedWithProducts newConnectionState = new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
                            connectionStateWithoutProducts, fetchedVirtualItemsFuture
                    );
                    // Stored before the lock is released, so a concurrent query sees the pending
                    // fetch instead of starting another.
                    setBillingConnectionState(newConnectionState);
                    innerFutureOpt = Optional.of(Either.left(newConnectionState));
                    Logger.debug(String.format(Locale.getDefault(), "Fetching virtual items from the server (request_signature=%s)", requestSignature));
                } else {
                    // Any other state gives no request; the listener then receives INTERNAL_ERROR
                    // from the empty branch below, and nothing is logged when closed.
                    connectionState.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage(/* operationName */ "QueryProductDetails",
                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState)));
                    // An empty result here leads to the INTERNAL_ERROR branch of the fold below.
                    innerFutureOpt = Optional.empty();
                }
                // A cached request is used as is; otherwise a new one is built from the state's
                // catalogue future and stored under the signature.
                OptionalUtils.voidFold(innerFutureOpt.map(authProductsRequest -> authProductsRequest.getRightOr(productsState -> {
                            // Whether a missing product is skipped or fails the query is fixed by
                            // config at this point.
                            final QueryProductsDetailsRequest newRequest = createQueryProductsDetailsRequest(
                                    queryParams,
                                    productsState.fetchedVirtualItemsFuture,
                                    configCommon.skipNonExistentProductsOnQuery,
                                    this.threadPool,
                                    debugWatch != null ? (watch) -> watch.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose)
                                            : null);
                            // The new request is stored while the lock is still held, so a
                            // same-signature query arriving next finds it.
                            productsState.productsRequests.put(queryParams.getSignature(), newRequest);
                            Logger.debug(String.format(Locale.getDefault(), "Created and cached a new unique product details request (signature=%s)", requestSignature));
                            return newRequest;
                        })),
                        innerFuture -> FutureUtils.ifCompleted(innerFuture.future, innerFutureEither -> {
                            // On completion the cache is updated under the lock, since other
                            // queries may be adding references at the same moment.
                            synchronized (this) {
                                // The cache only exists in AuthenticatedWithProducts; if the state
                                // has changed, there is nothing to release.
                                if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                                    final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> reqCache =
                                            ((BillingConnectionStatePrivonor.AuthenticatedWithProducts) getBillingConnectionStateInternal()).productsRequests;
                                    final QueryProductsDetailsRequest cacheEntry = reqCache.get(requestSignature);
                                    // The request may already have been removed from the cache in the meantime
                                    if (cacheEntry != null) {
                                        // A lower count that is still present is written back; an
                                        // empty result means this was the last reference and the
                                        // entry goes.
                                        OptionalUtils.voidFold(cacheEntry.withDecRefCount(),
                                                decRefRequest -> {
                                                    reqCache.replace(requestSignature, decRefRequest);
                                                    Logger.debug(String.format(Locale.getDefault(), "Removed reference to the products details request (signature=%s refCount=%d)",
                                                            requestSignature, decRefRequest.refCount));
                                                },
                                                () -> {
                                                    // Removing the entry means a later query with the
                                                    // same signature builds a fresh request from the
                                                    // catalogue instead of reusing this result.
                                                    reqCache.remove(requestSignature);
                                                    Logger.debug(String.format(Locale.getDefault(), "Removed the products details request from the cache (signature=%s)", requestSignature));
                                                }
                                        );
                                    }
                                }
                            }

                            if (debugWatch != null)
                                debugWatch.stop("[QueryProductDetails] Total", Logger::verbose);

                            // The listener is answered on the main thread, after the cache update,
                            // and only while the client is not closed.
                            scheduleOnMainThread(() -> {
                                getBillingConnectionStateInternal().ifNotClosed(() -> innerFutureEither.voidFold(
                                        bad -> listener.onProductDetailsResponse(bad, null),
                                        ok2 -> listener.onProductDetailsResponse(BillingResultHelper.OK, ok2)
                                ));
                            });
                        }, threadPool.getExecutorService()),
                        () -> scheduleOnMainThread(() -> getBillingConnectionStateInternal()
                                .ifNotClosed(() -> listener.onProductDetailsResponse(BillingResultHelper.INTERNAL_ERROR, null)))
                );
            }
        }, threadPool.getExecutorService());
    }

    /**
     * Purchase history is not supported; the listener always gets NOT_SUPPORTED and a null list.
     */
    @Override
    @AnyThread
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                          @NonNull PurchaseHistoryResponseListener listener) {
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Builds the purchase list from the user's inventory after authenticating. Concurrent calls
     * share one pending inventory fetch stored in the state. Each call filters the shared result
     * to the product type it asked for.
     */
    @Override
    @AnyThread
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params,
                                    @NonNull PurchasesResponseListener listener) {
        // A closed client ignores the call and never answers.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final StartStopWatch debugWatch = getConfig().getCommon().debugEnabled ?
                new StartStopWatch() : null;

        // The inventory is only read after authentication succeeds; its failure reaches the
        // listener as is.
        final CompletableFuture<Either<BillingResult, AuthPayload>> futureOuter = authenticateAsync(debugWatch != null ?
                (watch) -> watch.stop("[QueryPurchases] Authenticated", Logger::verbose) : null);
        // The inner stage either joins a pending fetch or starts one, then filters, all while the
        // authenticated state is checked under the lock.
        final CompletableFuture<Either<BillingResult, List<Purchase>>> futureInner = FutureUtils.flatMapRight(futureOuter,
                authPayload -> {
                    // The lock makes the check for a pending fetch and the storing of a new one
                    // atomic, so two calls cannot both start fetches.
                    synchronized (this) {
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                        // Any authenticated state can hold the pending fetch, with or without
                        // fetched products.
                        if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                            final BillingConnectionStatePrivonor.IAuthenticated connectionStateAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                            // mapRight filters after the shared fetch; callers with different
                            // product types share the raw items and filter them apart.
                            return FutureUtils.mapRight(OptionalUtils.fold(connectionStateAuthenticated.getInventoryFetchFuture(),
                                            pendingFutureWithRightType -> {
                                                Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                                return pendingFutureWithRightType;
                                            }, () -> {
                                                // The new fetch uses pages of 50 and stops once the
                                                // captured state is no longer authenticated.
                                                Logger.debug("No pending purchases fetch request found, creating a new one..");
                                                final CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> newFutureWithRightType =
                                                        runFutureWithRetry(() -> fetchInventoryItemsAsync(
                                                                /* requestedItemLimit */ 50,
                                                                /* shouldStopFunction */
                                                                (offset, limit) -> shouldStopPagedFetch(offset, limit, connectionState, "QueryPurchases"),
                                                                /* threadPool */ this.threadPool,
                                                                debugWatch != null ? (watch) -> watch.stop("[QueryPurchases] Fetched inventory items", Logger::verbose)
                                                                        : null)
                                                        );
                                                // The pending future is stored in a copy of the
                                                // state so that later calls join it.
                                                setBillingConnectionState(connectionStateAuthenticated.withInventoryFetchFutureI(newFutureWithRightType));

                                                // When the fetch finishes, whatever pending future
                                                // the current state holds is cleared, so the next
                                                // call reads the inventory again.
                                                FutureUtils.ifCompleted(newFutureWithRightType, either -> {
                                                    synchronized (this) {
                                                        // The state may have changed since the request was started, so it is checked again
                                                        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                            final BillingConnectionStatePrivonor.IAuthenticated connectionStateAuthenticatedUpdated = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                                            // Clearing is done by setting a copy of the state
                                                            // with no inventory future.
                                                            connectionStateAuthenticatedUpdated.getInventoryFetchFuture().ifPresent(other -> {
                                                                Logger.debug("Removing an existing pending purchases fetch request");
                                                                setBillingConnectionState(connectionStateAuthenticatedUpdated.withInventoryFetchFutureI(null));
                                                            });
                                                        }
                                                    }
                                                }, threadPool.getExecutorService());
                                                return newFutureWithRightType;
                                            }
                                    ),
                                    inv -> {
                                        // A separate watch times only the filtering, apart from
                                        // the fetch.
                                        final StartStopWatch debugWatchParsing = debugWatch != null ? new StartStopWatch() : null;

                                        Logger.debug(String.format("Filtering purchases fetch request (type=%s)", params.getProductType()));

                                        // Items without a sku and time-limited items are dropped
                                        // before the product-type check.
                                        final List<Purchase> purchases = inv.parallelStream()
                                                .filter(item -> item.getSku() != null)
                                                .filter(item -> item.getVirtualItemType() != InventoryResponse.Item.VirtualItemType.TIME_LIMITED_ITEM)
                                                .filter(item -> {
                                                    // Items with no type cannot be matched to a product
                                                    // type and are dropped.
                                                    final InventoryResponse.Item.Type productType = item.getType();
                                                    if (productType == null) {
                                                        return false;
                                                    }

                                                    // Only virtual goods and virtual currency get a type
                                                    // name; any other type maps to an empty string,
                                                    // which the conversion is expected to reject.
                                                    final String type = productType == InventoryResponse.Item.Type.VIRTUAL_GOOD ?
                                                            "virtual_good" :
                                                            productType == InventoryResponse.Item.Type.VIRTUAL_CURRENCY ?
                                                                    "virtual_currency" : "";

                                                    // An item is kept only when its converted product
                                                    // type equals the type asked for in the params.
                                                    return MiscUtils.convPrivonorItemTypeToProductType(type).filter(t -> t.equals(params.getProductType())).isPresent();
                                                })
                                                .map(item -> NonEmptyString.of(item.getSku())
                                                        .map(sku -> {
                                                            // Inventory purchases have no purchase token and an
                                                            // empty trailing argument; they come only from the
                                                            // sku.
                                                            final Either<BillingResult, Purchase> result = Purchase.createForPrivonor(
                                                                    sku, /* purchaseToken */ null, null, ""
                                                            );

                                                            // A purchase that cannot be created is logged and
                                                            // dropped as null rather than failing the whole
                                                            // list.
                                                            return result.getRightOr(error -> {
                                                                Logger.errorD(String.format("Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                                                        sku, error));

                                                                return null;
                                                            });
                                                        })
                                                        .orElse(null))
                                                .filter(Objects::nonNull)
                                                .collect(Collectors.toList());
                                        if (debugWatchParsing != null)
                                            debugWatchParsing.stop("[QueryPurchases] Processed inventory items", Logger::verbose);
                                        // The result is a fresh list; an empty inventory gives an
                                        // empty success list.
                                        return purchases;
                                    }, threadPool.getExecutorService());
                        } else {
                            // A state that is not authenticated after authentication succeeded is
                            // logged unless closed, and reported as INTERNAL_ERROR.
                            connectionState.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage("QueryPurchases", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState)));

                            return FutureUtils.completedAsLeft(BillingResultHelper.INTERNAL_ERROR);
                        }
                    }
                }, threadPool.getExecutorService());
        // The total watch covers authentication, fetching and filtering.
        FutureUtils.ifCompleted(futureInner, either -> {
            if (debugWatch != null)
                debugWatch.stop("[QueryPurchases] Total", Logger::verbose);

            scheduleOnMainThread(() -> {
                // The listener is answered on the main thread and only while the client is not
                // closed.
                getBillingConnectionStateInternal().ifNotClosed(() ->
                        either.voidFold(
                                bad -> listener.onQueryPurchasesResponse(bad, null),
                                ok -> listener.onQueryPurchasesResponse(BillingResultHelper.OK, ok)
                        )
                );
            });

        }, threadPool.getExecutorService());
    }

    /**
     * Moves a disconnected client to Connected and reports setup to the listener; no network work
     * happens here. Authentication follows on its own unless deferred authentication is enabled.
     * Any other starting state is answered at once with a result that matches it.
     */
    @Override
    @AnyThread
    public void startConnection(@NonNull BillingClientStateListener listener) {
        final ConfigWithoutIntegration configOuter = getConfig();
        final ConfigWithoutIntegration.Common configOuterCommon = configOuter.getCommon();
        final StartStopWatch debugWatch = configOuterCommon.debugEnabled ?
                new StartStopWatch() : null;
        // Holds the state to report after the lock is released; empty means connecting has started
        // and the async task answers the listener.
        final Optional<IBillingConnectionStatePrivonor> stateAfterChange;
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            // Only Disconnected can start connecting, so a client cannot be reconnected once
            // closed.
            if (connectionState.isDisconnected()) {
                Logger.verbose("Client has started the initialization process");

                // Connecting is set at once under the lock, so a second call in the meantime gets
                // ALREADY_CONNECTING.
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
                // The move to Connected happens on the executor, with the lock taken again.
                CompletableFuture.runAsync(() -> {
                    synchronized (this) {
                        // Moving to Connected also applies the configured log level.
                        final Runnable onConnected = () -> {
                            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                            Logger.init(configOuterCommon.logLevel);
                        };
                        // Starts as success and is checked against the current state in the next
                        // step.
                        final Either<Optional<BillingResult>, Runnable> initial = Either.right(onConnected);
                        // Connecting only goes on while the state is still 'Connecting'; a closed client gets no result
                        final Either<Optional<BillingResult>, Runnable> stage1 = initial.flatMapRight(ok -> {
                            // The state is read again because endConnection may have run between
                            // queueing and running this task.
                            final IBillingConnectionStatePrivonor connectionState1 = getBillingConnectionStateInternal();
                            if (connectionState1.isConnecting()) {
                                return Either.right(ok);
                            }
                            // A state that is neither Connecting nor Closed gives a wrong-state
                            // error; a closed client gets an empty result, so the listener is not
                            // called.
                            return Either.left(OptionalUtils.of(!connectionState1.isClosed(),
                                    () -> BillingResult.forWrongState("Connecting", BillingConnectionStatePrivonor.Connecting.getStaticName(), getBillingConnectionStateInternal())));
                        });
                        // The connected transition runs only on the success path, and OK is
                        // reported.
                        stage1.getLeftOr(ok -> {
                            ok.run();
                            return Optional.of(BillingResultHelper.OK);
                        }).ifPresent(result -> {
                            if (debugWatch != null)
                                debugWatch.stop("[StartConnection] Total", Logger::verbose);

                            // The listener runs on the main thread, and after the state change, so
                            // it sees Connected on success.
                            scheduleOnMainThread(() -> {
                                // A failed setup closes the client before the listener hears of
                                // it, so the listener sees a final state.
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    endConnection();
                                }

                                // onBillingSetupFinished is called once per accepted start call,
                                // with either OK or the wrong-state error.
                                listener.onBillingSetupFinished(result);

                                // Without deferred authentication, authentication starts right
                                // after a successful setup. Its future is not kept, so later
                                // operations find it in the state.
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        !configOuterCommon.deferredAuthenticationEnabled) {
                                    authenticateAsync(debugWatch != null ?
                                            (watch) -> watch.stop("[StartConnection] Authenticated", Logger::verbose) : null);
                                }
                            });
                        });
                    }
                }, threadPool.getExecutorService());
                // Nothing is reported here; the async task answers the listener.
                stateAfterChange = Optional.empty();
            } else {
                // Any state other than Disconnected is reported below without changing it.
                stateAfterChange = Optional.of(connectionState);
            }
        }
        // These answers are still posted to the main thread, so the listener is called on the same
        // thread as for a real setup.
        stateAfterChange.ifPresent(connectionState -> {
            if (connectionState.isConnected()) {
                Logger.warn("Client is already initialized. No need to re-initialize");

                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
            } else if (connectionState.isConnecting()) {
                Logger.warn("Client is already being initialized");

                // A second start while connecting gets ALREADY_CONNECTING; the first call's
                // listener still gets the real result.
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
            } else if (connectionState.isClosed()) {
                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");

                // A closed client cannot be reused; the listener gets SERVICE_DISCONNECTED.
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
            } else {
                Logger.warn("Client initialization has been attempted while in an unsupported connection state (" + connectionState + ")");

                // Any other state, for example an authenticated one, is reported as
                // INTERNAL_ERROR.
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.INTERNAL_ERROR));
            }
        });
    }

    /**
     * Checks that the order behind a purchase token is paid. The token must carry the original
     * order ID. The order is fetched and checked for DONE, and the token is passed back on
     * success.
     */
    @Override
    @AnyThread
    public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
        // A closed client ignores the call and never invokes the listener.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final StartStopWatch debugWatch = getConfig().getCommon().debugEnabled ?
                new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, String>> futureValidationOuter = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            // Parsing and the check for the original order ID are chained, so either failure
            // reaches the listener as its own error.
            DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                    .flatMapRight(right -> Either.ofOptional(right.getOriginalOrderId(),
                                    () -> Error.forMessage(String.format(Locale.getDefault(),
                                            "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)", params.getPurchaseToken())))
                            .mapRight(orderId -> Pair.create(orderId, right)))
                    .voidFold(
                            left -> FutureUtils.completeAsLeft(futureValidationOuter, left.toBillingResult()),
                            orderIdSkuPair -> {
                                // The order ID taken from the token is the one queried below.
                                final String orderId = orderIdSkuPair.first;
                                final DecodedPurchaseTokenPrivonor tokenContents = orderIdSkuPair.second;
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                // Validation, like consume, needs an authenticated state to
                                // already exist and does not start authentication.
                                if (connectionState.isAuthenticated()) {
                                    try {
                                        final StartStopWatch debugWatchForValidation = debugWatch != null ? new StartStopWatch() : null;

                                        // The order is fetched by ID from the token, and the
                                        // callback decides the result from the order's status.
                                        XStore.getOrder(new ApiCallback<Order>() {
                                            @Override
                                            public void onSuccess(Order order) {
                                                // A null order or a missing status counts as not
                                                // confirmed, the same as any status other than DONE.
                                                if (order != null && order.getStatus() != null && order.getStatus() == PaymentStatus.DONE) {
                                                    if (debugWatchForValidation != null)
                                                        debugWatchForValidation.stop("[Validate] Validated an order", Logger::verbose);

                                                    FutureUtils.completeAsRight(futureValidationOuter, params.getPurchaseToken());
                                                } else {
                                                    // An unconfirmed order gives code 6 with no retry;
                                                    // the caller decides whether to validate again.
                                                    FutureUtils.completeAsLeft(futureValidationOuter, BillingResult.create(6, "Purchase is not confirmed yet"));
                                                }
                                            }

                                            @Override
                                            public void onFailure(@NonNull Throwable exc) {
                                                Logger.errorD(String.format("Failed to validate an order (order_id=%s)", orderId), exc);

                                                // Backend failures go through the same Error mapping
                                                // as the other SDK calls.
                                                FutureUtils.completeAsLeft(futureValidationOuter, Error.forApiException(exc).toBillingResult());
                                            }
                                        }, orderId);
                                    } catch (Exception ex) {
                                        Logger.errorD(String.format("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken()), ex);

                                        FutureUtils.completeAsLeft(futureValidationOuter, BillingResultHelper.INTERNAL_ERROR);
                                    }
                                } else {
                                    FutureUtils.completeAsLeft(futureValidationOuter, BillingResult.forWrongState(
                                            /* operationName */ "Validate",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connectionState));
                                }
                            }
                    );
        }, threadPool.getExecutorService());
        // The listener is called on the main thread and only while not closed.
        FutureUtils.ifCompleted(futureValidationOuter, outerB -> {
            if (debugWatch != null)
                debugWatch.stop("[Validate] Total", Logger::verbose);

            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() ->
                        outerB.voidFold(
                                bad -> listener.onValidateResponse(bad, null),
                                ok -> listener.onValidateResponse(BillingResultHelper.OK, ok)
                        )
                );
            });
        }, threadPool.getExecutorService());
    }

    /**
     * Holder class, so the default UI settings are built on first use and then shared by all
     * orders.
     */
    @AnyThread
    private static final class UiProjectSettingsDefaultHolder {
        public static final UiProjectSetting instance = new UiProjectSetting();

        private UiProjectSettingsDefaultHolder() {
        }
    }

    /**
     * Holder for the default mobile settings; order creation reads their mode and footer.
     */
    @AnyThread
    private static final class MobileSettingsDefaultHolder {
        public static final MobileSettings instance = new MobileSettings();

        private MobileSettingsDefaultHolder() {
        }
    }

    /**
     * Default header with a visible close button. Order creation reads only its icon, because
     * visibility comes from config.
     */
    @AnyThread
    private static final class UiMobileProjectSettingHeaderDefaultHolder {
        public static final UiMobileProjectSettingHeader instance = new UiMobileProjectSettingHeader(true, "cross");

        private UiMobileProjectSettingHeaderDefaultHolder() {
        }
    }

    /**
     * Keys for the custom parameters sent with an order when a custom user ID is set.
     */
    private static final class CustomParams {
        @NonNull
        static private final String CUSTOM_PAYLOAD = "custom_payload";
        @NonNull
        static private final String CUSTOM_USER_ID = "custom_user_id";

        private CustomParams() {
        }
    }

    /**
     * Holds the retry policy for polling the order status after the payment UI returns.
     */
    static final class OrderStatusRetryPolicyHolder {
        /**
         * A constant policy built from fixed arguments and shared by every purchase flow.
         */
        @NonNull
        private static final AsyncRetryScheduler.RetryPolicy instance = AsyncRetryScheduler.RetryPolicy.forConstant(3, 0.5F);

        private OrderStatusRetryPolicyHolder() {
        }

        /**
         * A static accessor, so the handleActivityResult callback reads the shared policy without
         * building a new one.
         */
        static AsyncRetryScheduler.RetryPolicy getRetryPolicy() {
            return instance;
        }
    }
}

/*
 * Formats BigDecimal prices as localized currency strings. Static format picks a formatter from
 * the caller's locale hint when that locale's currency matches the requested code, otherwise from
 * the nearest locale using that code. Formatters come from create(), which reads the currency from
 * a LocaleInfo and fixes fraction digits, and are memoized in a process-wide Cache keyed by locale
 * and by currency code. Failures yield an empty Optional, a left Error or an empty string rather
 * than an exception.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class CurrencyFormatter {

    /**
     * ISO codes shown without decimals; adjustFractionDigits forces zero fraction digits for them,
     * so a JPY value of 1234.5 prints as a whole number instead of with two decimals.
     */
    private static final Set<String> ZERO_FRACTION_CURRENCIES = new HashSet<>(Arrays.asList(
            "BIF", "CLP", "DJF", "JPY",
            "KMF", "KRW", "MGA", "PYG",
            "RWF", "UGX", "VND", "VUV",
            "XAF", "XOF", "XPF"
    ));

    @NonNull
    private final LocaleInfo localeInfo;
    @NonNull
    private final NonEmptyString currencyCodeNE;
    @NonNull
    private final NumberFormat numberFormat;

    CurrencyFormatter(
            @NonNull LocaleInfo localeInfo,
            @NonNull NonEmptyString currencyCodeNE,
            @NonNull NumberFormat numberFormat
    ) {
        this.localeInfo = localeInfo;
        this.currencyCodeNE = currencyCodeNE;
        this.numberFormat = numberFormat;
    }

    @NonNull
    private static NumberFormat adjustFractionDigits(
            @NonNull NumberFormat numberFormat,
            @NonNull String currencyCode
    ) {
        if (ZERO_FRACTION_CURRENCIES.contains(currencyCode)) {
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
        }
        return numberFormat;
    }

    @NonNull
    static Either<Error, CurrencyFormatter> create(@NonNull LocaleInfo localeInfo) {
        try {
            // A locale without a currency code becomes a left Error; otherwise the locale's
            // currency format is built and trimmed to that currency's fraction digits.
            return Either
                    .ofOptional(localeInfo.getCurrencyCode(), () -> {
                        return Error.forMessage(String.format(
                                Locale.getDefault(),
                                "Locale doesn't have a valid currency associated with it (locale=%s)",
                                localeInfo));
                    })
                    .mapRight(currencyCodeNE -> new CurrencyFormatter(
                            localeInfo,
                            currencyCodeNE,
                            CurrencyFormatter.adjustFractionDigits(
                                    NumberFormat.getCurrencyInstance(localeInfo.getLocale()),
                                    currencyCodeNE.toString()
                            )));
        } catch (Exception ex) {
            return Either.left(Error.forThrowable(String.format(
                    Locale.getDefault(),
                    "Failed to create a currency formatter (locale=%s)",
                    localeInfo),
                    ex
            ));
        }
    }

    /**
     * Synchronized, because the cache shares this formatter across threads and NumberFormat is not
     * thread-safe.
     */
    @NonNull
    public synchronized String format(@NonNull BigDecimal value) {
        try {
            return numberFormat.format(value);
        } catch (Exception ex) {
            // If formatting fails, the currency is read only to make the log line useful; reading
            // it may throw too, so the log falls back to n/a.
            Currency currencyCode;
            try {
                currencyCode = numberFormat.getCurrency();
            } catch (Exception ignored) {
                currencyCode = null;
            }
            Logger.error(String.format(
                    Locale.getDefault(),
                    "Failed to format a price (currency=%s)",
                    (currencyCode == null) ? "n/a" : currencyCode)
            );
            try {
                // Last resort uses the default locale's currency format, so the symbol may belong
                // to another currency; an empty string is returned if even that fails.
                return NumberFormat.getCurrencyInstance().format(value);
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Process-wide memo of formatters shared by all callers; both maps are concurrent so lookups
     * from any thread can populate them.
     */
    @AnyThread
    private static final class Cache {

        @NonNull
        private static final Cache instance = new Cache();

        @NonNull
        private final ConcurrentMap<String, CurrencyFormatter> currencyCodeToFormatterMap = new ConcurrentHashMap<>(4);
        /**
         * Locale to its formatter; getNearestFormatterForCurrencyCode also fills it through get,
         * so a locale chosen for a currency code is shared with direct locale lookups.
         */
        @NonNull
        private final ConcurrentMap<Locale, CurrencyFormatter> localeToCurrencyFormatterMap = new ConcurrentHashMap<>(4);

        /**
         * True only when the locale has a currency whose ISO code equals currencyCode;
         * Currency.getInstance throws for locales without a supported country, which counts as no
         * match.
         */
        private static boolean isMatchingCurrency(@NonNull Locale locale, @NonNull String currencyCode) {
            try {
                return Optional.ofNullable(Currency.getInstance(locale))
                        .filter(localeCurrency -> TextUtils.equals(localeCurrency.getCurrencyCode(), currencyCode))
                        .isPresent();
            } catch (Exception ignored) {
                return false;
            }
        }
        @NonNull
        public Optional<CurrencyFormatter> get(@NonNull Locale locale) {
            try {
                // A failed create() maps to null, and computeIfAbsent stores nothing for a null
                // result, so a failing locale is retried on the next lookup instead of being
                // cached as a miss.
                return Optional.ofNullable(localeToCurrencyFormatterMap.computeIfAbsent(locale, locale_ -> {
                    return CurrencyFormatter.create(new LocaleInfo(locale_))
                            .fold(err -> {
                                Logger.errorD(err.toString());
                                return null;
                            }, m -> m);
                }));
            } catch (Exception ignored) {
                return Optional.empty();
            }
        }

        @NonNull
        public Optional<CurrencyFormatter> getNearestFormatterForCurrencyCode(@NonNull String currencyCode) {
            // Prefers the default locale when its currency matches, otherwise takes the first
            // match from Locale.getAvailableLocales(); for EUR with a US default, the scan picks
            // the first euro locale. No match yields null, which is not cached.
            return Optional.ofNullable(currencyCodeToFormatterMap.computeIfAbsent(currencyCode, currencyCode_ -> {
                return OptionalUtils
                        .or(
                                Optional.of(Locale.getDefault())
                                        .filter(l -> Cache.isMatchingCurrency(l, currencyCode_)),
                                () -> Arrays.stream(Locale.getAvailableLocales())
                                        .filter(l -> Cache.isMatchingCurrency(l, currencyCode_))
                                        .findFirst()
                        )
                        .flatMap(this::get)
                        .orElse(null);
            }));
        }

        @NonNull
        public static Cache getInstance() {
            return instance;
        }
    }

    @NonNull
    public static Optional<String> format(@NonNull BigDecimal value, @NonNull String currencyCode) {
        return format(value, currencyCode, null);
    }

    @NonNull
    public static Optional<String> format(
            @NonNull BigDecimal value,
            @NonNull String currencyCode,
            @Nullable Locale localeHint) {
        Cache cache = Cache.getInstance();
        // The hint's formatter is fetched, and cached, before the currency check, so a hint with a
        // different currency still creates a formatter that is then discarded.
        Optional<CurrencyFormatter> referenceFormatter = Optional
                .ofNullable(localeHint)
                .flatMap(locale -> {
                    return cache
                            .get(locale)
                            .filter(matchingFormatter -> Cache.isMatchingCurrency(locale, currencyCode));
                });
        referenceFormatter.ifPresent(formatter -> {
            Logger.debug(String.format(
                    Locale.getDefault(),
                    "Using reference currency formatter (%s)",
                    formatter)
            );
        });
        // Falls back to the nearest formatter for the code; the result is empty only when no
        // locale uses that currency or formatter creation failed.
        return OptionalUtils.or(
                referenceFormatter,
                () -> cache.getNearestFormatterForCurrencyCode(currencyCode)
        ).map(currencyFormatter -> currencyFormatter.format(value));
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(
                Locale.getDefault(),
                "locale=%s currency_code=%s",
                localeInfo,
                currencyCodeNE);
    }

    @NonNull
    public NonEmptyString getCurrencyCode() {
        return currencyCodeNE;
    }

    @NonNull
    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }

    @NonNull
    public NumberFormat getNumberFormat() {
        return numberFormat;
    }
}

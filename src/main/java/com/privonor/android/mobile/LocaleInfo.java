/*
 * Wraps a Locale and resolves one from language and country codes or from an ISO code string,
 * reporting failures as a Left Error. The parse overloads narrow step by step. A Locale gives up
 * its language and country, and both must be non-empty. They are joined with an underscore, and
 * the joined code is looked up among the platform's available locales through a process-wide
 * cache. The wrapped locale can also supply a currency code.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@AnyThread
public final class LocaleInfo {
    @NonNull
    private final Locale locale;

    LocaleInfo( @NonNull Locale locale ) { this.locale = locale; }

    @AnyThread
    @NonNull
    public static LocaleInfo getDefault() {
        return new LocaleInfo( Locale.getDefault() );
    }

    @AnyThread
    @NonNull
    public static Either<Error /* result */, LocaleInfo /* locale */> parse( @NonNull Locale locale ) {
        // A Locale with an empty country, such as a language-only one, fails here with the
        // empty-code error and never reaches the lookup.
        return parse( locale.getLanguage(), locale.getCountry() );
    }

    @AnyThread
    @NonNull
    Optional<NonEmptyString /*code*/> getCurrencyCode() {
        try {
            // Currency.getInstance throws when the locale's country has no ISO 3166 entry; that
            // failure and a null currency both give an empty Optional.
            return Optional.ofNullable( Currency.getInstance(locale) ).flatMap(
                (currency) -> NonEmptyString.of( currency.getCurrencyCode() )
            );
        }
        catch( Exception ignored ) { return Optional.empty(); }
    }

    @AnyThread
    @NonNull
    public Locale getLocale() { return locale; }

    @AnyThread
    @NonNull
    @Override
    public String toString() { return locale.toString(); }

    private static final class Cache {
        private static final Cache instance = new Cache();

        /**
         * Keyed by the code string passed to getLocaleByISOCode and shared by every thread through
         * the single instance.
         */
        @NonNull
        private final ConcurrentMap<String /*ISOCode*/, LocaleInfo> codeToLocaleDescMap =
            new ConcurrentHashMap<>(
                4 /* initial capacity */
            );

        @AnyThread
        @NonNull
        public static Cache getInstance() {
            return Cache.instance;
        }

        @AnyThread
        @NonNull
        public Optional<LocaleInfo> getLocaleByISOCode( @NonNull NonEmptyString ISOCode ) {
            // The match is on Locale.toString() exactly, so "en_US" can match but "en-US" cannot.
            // When nothing matches, the mapping function returns null, ConcurrentHashMap stores no
            // entry, and a later call for the same code scans again.
            return Optional.ofNullable(
                codeToLocaleDescMap.computeIfAbsent(
                    ISOCode.getString(),
                    (code) -> Arrays
                        .stream( Locale.getAvailableLocales() )
                        .filter( (loc) -> TextUtils.equals( loc.toString(), code ) )
                        .findFirst()
                        .map( LocaleInfo::new )
                        .orElse( null )
                )
            );
        }
    }

    @AnyThread
    @NonNull
    static Either<Error /* result */, LocaleInfo /* locale */> parse( @NonNull NonEmptyString language, @NonNull NonEmptyString country ) {
        return parse(
            language.join( country, "_" )
        );
    }

    @AnyThread
    @NonNull
    public static Either<Error /* result */, LocaleInfo /* locale */> parse( @NonNull String language, @NonNull String country ) {
        return Either.ofOptional(
            NonEmptyString.of( language )
                .flatMap( (lang) -> NonEmptyString.of( country ).map( (cntr) -> Pair.create( lang, cntr ) ) ),
            () -> Error.forMessage( "Either locale country or language code is empty!" )
        ).flatMapRight(
            (languageAndCountry) -> parse(
                languageAndCountry.first,
                languageAndCountry.second
            )
        );
    }

    @AnyThread
    @NonNull
    public static Either<Error /* result */, LocaleInfo /* locale */> parse( @NonNull String ISOCode ) {
        // A non-empty code goes to the NonEmptyString overload, which performs the cache lookup;
        // an empty one becomes a Left error.
        return OptionalUtils.fold(
            NonEmptyString.of( ISOCode ),
            LocaleInfo::parse,
            () -> Either.left( Error.forMessage( "Locale ISO code string cannot be empty!" ) )
        );
    }

    @AnyThread
    @NonNull
    static Either<Error /* result */, LocaleInfo /* locale */> parse( @NonNull NonEmptyString ISOCode ) {
        return Either.ofOptional(
            Cache.getInstance().getLocaleByISOCode( ISOCode ),
            () -> Error.forMessage(String.format(Locale.getDefault(), "Failed to locate a descriptor for locale (code=%s)", ISOCode.getString()))
        );
    }
}

package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;
import java.util.Locale;
import java.util.Optional;

/**
 * The billing client's settings apart from the store integration. Every section is immutable;
 * the with* methods return a modified copy.
 */
@AnyThread
public class ConfigWithoutIntegration {
    @NonNull private final Common common;
    @NonNull private final Payments payments;
    @NonNull private final Analytics analytics;

    public ConfigWithoutIntegration(@NonNull Common common, @NonNull Payments payments, @NonNull Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    @NonNull public Common getCommon() { return common; }

    @NonNull public Payments getPayments() { return payments; }

    @NonNull public Analytics getAnalytics() { return analytics; }

    @NonNull public Authentication getAuthentication() { return Authentication.DEFAULT; }

    public static final class Common {
        public final boolean debugEnabled;
        public final boolean deferredAuthenticationEnabled;
        /** A requested product that the store lacks is left out of the answer instead of failing it. */
        public final boolean skipNonExistentProductsOnQuery;
        @NonNull public final LogLevel logLevel;
        private final boolean sandboxEnabled;
        private final boolean fallbackToDeviceLocale;
        @Nullable private final LocaleInfo localeOverride;

        private Common(boolean debugEnabled, boolean deferredAuthenticationEnabled, boolean skipNonExistentProductsOnQuery,
                       @NonNull LogLevel logLevel, boolean sandboxEnabled, boolean fallbackToDeviceLocale,
                       @Nullable LocaleInfo localeOverride) {
            this.debugEnabled = debugEnabled;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.logLevel = logLevel;
            this.sandboxEnabled = sandboxEnabled;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            this.localeOverride = localeOverride;
        }

        /**
         * No debug timing, authentication on connecting, missing products skipped, errors only
         * logged, the live store, and the device's locale.
         */
        @NonNull
        public static Common getDefault() {
            return new Common(false, false, true, LogLevel.ERROR, false, true, null);
        }

        @NonNull
        public Common withDebugEnabled(boolean enabled) {
            return new Common(enabled, deferredAuthenticationEnabled, skipNonExistentProductsOnQuery, logLevel,
                    sandboxEnabled, fallbackToDeviceLocale, localeOverride);
        }

        /**
         * Deferred: authentication waits for the first operation that needs it.
         */
        @NonNull
        public Common withDeferredAuthenticationEnabled(boolean enabled) {
            return new Common(debugEnabled, enabled, skipNonExistentProductsOnQuery, logLevel,
                    sandboxEnabled, fallbackToDeviceLocale, localeOverride);
        }

        @NonNull
        public Common withLogLevel(@NonNull LogLevel level) {
            return new Common(debugEnabled, deferredAuthenticationEnabled, skipNonExistentProductsOnQuery, level,
                    sandboxEnabled, fallbackToDeviceLocale, localeOverride);
        }

        public boolean isSandboxEnabled() { return sandboxEnabled; }

        public boolean isFallbackToDeviceLocale() { return fallbackToDeviceLocale; }

        @NonNull
        public Optional<LocaleInfo> getLocaleOverride() { return Optional.ofNullable(localeOverride); }
    }

    /**
     * How the payment page looks and where it returns. Unset (null) values take the payment
     * page's defaults.
     */
    public static final class Payments {
        /** The app that shows the payment page. */
        public enum Activity {
            BROWSER,
            CUSTOM_TABS;

            public boolean isCustomTabs() { return this == CUSTOM_TABS; }
        }

        public static final class Theme {
            public enum Size { SMALL, MEDIUM, LARGE }

            public enum Style { LIGHT, DARK }

            @Nullable private final Size size;
            @Nullable private final Style style;

            private Theme(@Nullable Size size, @Nullable Style style) {
                this.size = size;
                this.style = style;
            }

            @Nullable public Size getSize() { return size; }

            @Nullable public Style getStyle() { return style; }

            @NonNull
            public static String sizeToString(@NonNull Size size) { return size.name().toLowerCase(Locale.ROOT); }
        }

        public static final class CloseButton {
            private final boolean visible;

            public CloseButton(boolean visible) { this.visible = visible; }

            public boolean isVisible() { return visible; }
        }

        @NonNull private final Theme theme = new Theme(null, null);

        @NonNull
        public static Payments getDefault() { return new Payments(); }

        /**
         * 0: never return, 1: after a successful payment, 2: after a payment that succeeded or
         * failed, 3: whatever happened.
         */
        @NonNull
        public static String redirectConditionToString(int condition) {
            switch (condition) {
                case 0: return "none";
                case 1: return "successful";
                case 2: return "successful_or_canceled";
                default: return "any";
            }
        }

        @NonNull public Theme getTheme() { return theme; }

        @Nullable public URL getRedirectUrl() { return null; }

        @Nullable public String getCustomUserId() { return null; }

        @Nullable public CloseButton getCloseButton() { return null; }

        @Nullable public Activity getActivity() { return null; }

        @Nullable public Integer getRedirectCondition() { return null; }

        @Nullable public Integer getRedirectTimeoutSecs() { return null; }

        @Nullable public String getRedirectButtonText() { return null; }

        /** A saved payment method's token, which pays without the payment page. */
        @Nullable public String getBackgroundPaymentToken() { return null; }
    }

    /**
     * The game engine reported to the store's analytics.
     */
    public static final class Analytics {
        @Nullable private final String gameEngine;
        @Nullable private final String gameEngineVersion;

        private Analytics(@Nullable String gameEngine, @Nullable String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        @NonNull
        public static Analytics getDefault() { return new Analytics(null, null); }

        @Nullable public String getGameEngine() { return gameEngine; }

        @Nullable public String getGameEngineVersion() { return gameEngineVersion; }
    }

    /**
     * Where the payment page sends the user back: a return through this scheme and host (any host
     * when null) is a completed payment.
     */
    public static final class Authentication {
        static final Authentication DEFAULT = new Authentication("app", null);

        @NonNull public final String responseUrlScheme;
        @Nullable public final String responseUrlHost;

        private Authentication(@NonNull String responseUrlScheme, @Nullable String responseUrlHost) {
            this.responseUrlScheme = responseUrlScheme;
            this.responseUrlHost = responseUrlHost;
        }
    }
}

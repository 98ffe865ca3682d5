/*
 * Checked address for an external transaction: a country code plus an optional administrative
 * area. create checks the code first, then whether that country needs an area, and returns an
 * Error for the first failure. An instance therefore exists only with a recognised code. Only the
 * codes listed in CODES_WITH_ADMINISTRATIVE_AREAS require an area.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class ExternalTransactionAddress {
    /**
     * Countries whose addresses must name an administrative area, matched exactly and
     * case-sensitively by requiresAdministrativeArea.
     */
    @NonNull
    private static final List<String> CODES_WITH_ADMINISTRATIVE_AREAS =
        ListOfOne.listOf("IN");

    @NonNull
    private final String code;
    @Nullable
    private final String administrativeArea;

    private ExternalTransactionAddress(
        @NonNull final String code,
        @Nullable final String administrativeArea
    ) {
        this.code = code;
        this.administrativeArea = administrativeArea;
    }

    @NonNull
    static Either<Error, ExternalTransactionAddress> create(
        @Nullable final String code,
        @Nullable final String administrativeArea
    ) {
        // Locale.getISOCountries returns upper-case codes, so "us" is rejected while "US" passes.
        // An area is kept even when the country does not need one, and an empty area is stored as
        // given. Examples: ("IN", "") and ("IN", null) both give the area-required error, while
        // ("US", null) gives an address with no area.
        return Either
            .ofOptional(
                Optional
                    .ofNullable(code)
                    .filter(value -> !TextUtils.isEmpty(value))
                    .flatMap(value -> {
                        // A null, empty or unrecognised code becomes the invalid-code error.
                        // Codes are the two-letter ISO 3166 country codes.
                        return Optional.of(value)
                            .filter(Arrays.asList(Locale.getISOCountries())::contains);
                    }),
                () -> Error.forMessage(String.format(
                    Locale.getDefault(),
                    "Invalid external transaction address code (%s)",
                    code
                ))
            )
            .flatMapRight(validatedCode -> Either
                .ofBoolean(
                    !requiresAdministrativeArea(validatedCode) || !TextUtils.isEmpty(administrativeArea),
                    () -> Error.forMessage(String.format(
                        Locale.getDefault(),
                        "External transaction administrative area is required (country=%s)",
                        validatedCode
                    )),
                    () -> Optional.ofNullable(administrativeArea)
                )
                .mapRight(validatedAdministrativeArea -> new ExternalTransactionAddress(
                    validatedCode,
                    validatedAdministrativeArea.orElse(null)
                ))
            );
    }

    /**
     * True when any listed code equals the given code exactly.
     */
    private static boolean requiresAdministrativeArea(@NonNull final String code) {
        return CODES_WITH_ADMINISTRATIVE_AREAS
            .stream()
            .anyMatch(codeWithAdministrativeArea -> codeWithAdministrativeArea.equals(code));
    }

    @AnyThread
    @NonNull
    public Optional<String> getAdministrativeArea() {
        // Empty only when no area was given; an empty-string area comes back as present.
        return Optional.ofNullable(administrativeArea);
    }

    @AnyThread
    @NonNull
    public String getCode() {
        return code;
    }
}

/*
 * Parses a discount from JSON into an immutable pair of a whole-number percentage and a non-empty
 * formatted price string; parse() chains Either steps so the first missing or invalid field ends
 * the chain with a left Error.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Holds discount percentage and formatted discount value.
 */
public class DiscountDisplayInfo {

    private final NonEmptyString formattedPriceNE;
    private final int percentageDiscount;

    private DiscountDisplayInfo(int percentageDiscount, @NonNull NonEmptyString formattedPriceNE) {
        this.percentageDiscount = percentageDiscount;
        this.formattedPriceNE = formattedPriceNE;
    }

    @NonNull
    static Either<Error, DiscountDisplayInfo> parse(@NonNull JSONObject json) {
        try {
            return Either
                    .ofOptional(
                            Optional
                                    .of(json.optInt("percentageDiscount", -1))
                                    .filter(percentageDiscount -> percentageDiscount >= 0),
                            () -> "Failed to parse discount percentage"
                    )
                    .flatMapRight(percentageDiscount -> {
                        return Either.ofOptional(
                                        NonEmptyString.of(json.optString("formattedPrice")),
                                        () -> "Failed to parse discounted formatted price")
                                .mapRight(formattedPriceNE -> {
                                    return new DiscountDisplayInfo(percentageDiscount, formattedPriceNE);
                                });
                    })
                    .mapLeft(Error::forMessage);
        } catch (Exception ex) {
            // Any exception from reading the JSON is returned as a left value, so parse never
            // throws.
            return Either.left(Error.forThrowable("Failed to parse discounted display info", ex));
        }
    }

    @NonNull
    public String getFormattedPrice() {
        return formattedPriceNE.toString();
    }

    /**
     * Returns a non-negative percentage discount value.
     */
    public int getPercentageDiscount() {
        return percentageDiscount;
    }
}

/*
 * Wraps a string that the factories guarantee is neither null nor empty. of(String) filters out
 * such input, and the other factories and combinators build only from an existing non-empty value
 * or a leading character.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * String class that can be guaranteed to be non-null and non-empty
 */
public final class NonEmptyString {
    @NonNull
    private final String string;

    /**
     * Private, so every instance comes from the factories below.
     */
    private NonEmptyString(@NonNull String string) {
        this.string = string;
    }

    @NonNull
    public static Optional<NonEmptyString> of(@Nullable String string) {
        // Both null and "" give an empty Optional, while whitespace such as " " is kept.
        return Optional.ofNullable(string)
                .filter(str -> !TextUtils.isEmpty(str))
                .map(NonEmptyString::new);
    }

    @NonNull
    public static NonEmptyString of(char character, @Nullable String string) {
        // The result is non-empty whatever string holds, since the character always leads.
        return new NonEmptyString(character + string);
    }

    @NonNull
    public NonEmptyString join(@NonNull NonEmptyString other, @NonNull String joiner) {
        return new NonEmptyString(string.concat(joiner).concat(other.string));
    }

    @NonNull
    public NonEmptyString concat(@NonNull NonEmptyString other) {
        return new NonEmptyString(string.concat(other.string));
    }

    @NonNull
    public String getString() {
        return string;
    }

    @NonNull
    @Override
    public String toString() {
        return getString();
    }
}

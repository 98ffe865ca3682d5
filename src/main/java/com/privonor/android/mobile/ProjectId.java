package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A validated store project ID. Only parse creates one.
 */
public final class ProjectId {
    public final int value;

    private ProjectId(int value) { this.value = value; }

    /**
     * Project IDs are positive: 0 and negative values give a Left.
     */
    @AnyThread
    @NonNull
    public static Either<Error, ProjectId> parse(int value) {
        return Either.ofBoolean(value > 0,
                () -> Error.forMessage("Invalid project ID: " + value),
                () -> new ProjectId(value));
    }
}

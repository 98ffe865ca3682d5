package com.privonor.android.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Who asks the login server for a JWT: the device's name and an ID, either the device's own or a
 * random one.
 */
final class RequestJWTIdentity {
    static final class DeviceName {
        @NonNull public final String name;

        DeviceName(@NonNull String name) { this.name = name; }
    }

    static final class DeviceId {
        @NonNull public final String id;

        DeviceId(@NonNull String id) { this.id = id; }
    }

    @NonNull public final DeviceName deviceName;
    @NonNull public final DeviceId deviceId;

    private RequestJWTIdentity(@NonNull String id) {
        this.deviceName = new DeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        this.deviceId = new DeviceId(id);
    }

    @AnyThread
    @NonNull
    static Either<Error, RequestJWTIdentity> withUuid() {
        return Either.right(new RequestJWTIdentity(UUID.randomUUID().toString()));
    }

    /**
     * Left when the device has no ID.
     */
    @AnyThread
    @NonNull
    static Either<Error, RequestJWTIdentity> withDeviceId(@NonNull Context context) {
        return Either.ofOptional(
                NonEmptyString.of(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                        .map(id -> new RequestJWTIdentity(id.getString())),
                () -> Error.forMessage("The device has no ID"));
    }
}

/*
 * Stand-in for the vendor's login SDK (no registry serves it): the SDK and game engine that its
 * requests report. The store, inventory and payments SDKs' stand-ins share it.
 */
package com.privonor.android.login.util;

public class AnalyticsUtils {
    private static volatile String sdk;
    private static volatile String sdkVersion;
    private static volatile String gameEngine;
    private static volatile String gameEngineVersion;

    public static void setSdk(String value) {
        sdk = value;
    }

    public static void setSdkVersion(String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(String value) {
        gameEngineVersion = value;
    }
}

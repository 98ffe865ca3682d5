/*
 * Names the SDK's log levels, maps each to its android.util.Log priority, and parses a level name
 * from text into an Either.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    @AnyThread
    public int toLevel() {
        // Each constant maps to the Log priority of the same name; with only these five constants
        // the default branch is never reached.
        switch( this ) {
            case ERROR: return Log.ERROR;
            case WARN: return Log.WARN;
            case INFO: return Log.INFO;
            case DEBUG: return Log.DEBUG;
            case VERBOSE: return Log.VERBOSE;
            default: return Log.ERROR;
        }
    }

    @AnyThread
    @NonNull
    public static Either<Error /*error*/, LogLevel /*level*/> parse( @NonNull String value ) {
        final String trimmedValue = value.trim();

        if( trimmedValue.isEmpty() )
            return Either.left( Error.forMessage( "Failed to parse LogLevel due to the string being empty." ) );
        else {
            final @Nullable LogLevel logLevel;

            // Matching ignores case and surrounding whitespace, and Locale.ROOT keeps it
            // independent of the device locale: "  Warn " gives WARN, while "fatal" gives a Left
            // reading "Wrong LogLevel 'fatal'".
            switch(trimmedValue.toLowerCase(Locale.ROOT))
            {
                case "verbose": logLevel = VERBOSE; break;
                case "debug": logLevel = DEBUG; break;
                case "info": logLevel = INFO; break;
                case "warn": logLevel = WARN; break;
                case "error": logLevel = ERROR; break;
                default: logLevel = null;
            }

            if( logLevel != null )
                return Either.right( logLevel );
            else
                return Either.left( Error.forMessage( String.format( "Wrong LogLevel '%s'", trimmedValue ) ) );
        }
    }
}

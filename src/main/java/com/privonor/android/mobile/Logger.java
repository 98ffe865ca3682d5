/*
 * Sends SDK messages to the Android log under one tag, with one method per level, each gated by
 * isAllowed. Overloads that take an Error unpack its message and throwable, and a null throwable
 * selects the Log call without one. init stores a level in a volatile field so a write from one
 * thread is visible to the others.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@AnyThread
final class Logger {
    static final String TAG = "PrivonorMobileSDK";
    
    static final boolean ALLOW_DEBUG_LEVEL = true;
    static final boolean FORCE_VERBOSE = true;

    private static volatile LogLevel level = LogLevel.ERROR;
    
    public static void verbose( @NonNull String msg ) {
        if( isAllowed(LogLevel.VERBOSE) ) Log.v( TAG, msg );
    }

    public static void debug( @NonNull String msg, Throwable tr ) {
        if( isAllowed(LogLevel.DEBUG) ) {
            if(tr != null)
                Log.d(TAG, msg, tr);
            else
                Log.d(TAG, msg);
        }
    }

    public static void debug( @NonNull String msg ) { debug( msg, null ); } 
    public static void debug( @NonNull Error value ) { debug( value.message, value.throwable ); }

    public static void info( @NonNull String msg ) {
        if( isAllowed(LogLevel.INFO) ) Log.i( TAG, msg );
    }

    public static void warn( @NonNull String msg ) {
        if( isAllowed(LogLevel.WARN) ) Log.w( TAG, msg );
    }

    public static void error( @NonNull Error value ) { error( value.message, value.throwable ); }
    public static void error( @NonNull String msg, Throwable tr ) {
        if( isAllowed(LogLevel.ERROR) ) {
            if(tr != null)
                Log.e(TAG, msg, tr);
            else
                Log.e(TAG, msg);
        }
    }
    public static void error( @NonNull String msg ) { error( msg, null ); }

    /**
     * Writes at error priority, but only when the debug level is allowed.
     */
    public static void errorD( @NonNull String msg, @Nullable Throwable tr ) {
        if( isAllowed(LogLevel.DEBUG) ) error( msg, tr );
    }
    public static void errorD( @NonNull String msg ) { errorD( msg, null ); }    

    public static void init( @Nullable LogLevel level ){
        // Null is accepted and stored as is.
        Logger.level = level;
    }

    // Every level is currently logged.
    private static boolean isAllowed( @NonNull LogLevel level ) {
        return true;
    }
}

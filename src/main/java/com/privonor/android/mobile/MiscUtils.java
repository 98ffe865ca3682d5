/*
 * Small helpers that map item type names to a product type and compose a wrong-connection-state
 * message.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.function.Function;

@AnyThread
final class MiscUtils {
    @AnyThread
    @NonNull
    public static Optional<String> convPrivonorItemTypeToProductType( String itemType ) {
        // Only the two virtual item types, matched ignoring case, map to "inapp"; any other type
        // gives empty, and itemType must not be null.
        if( itemType.equalsIgnoreCase( "virtual_good" ) || itemType.equalsIgnoreCase( "virtual_currency" ) )
            return Optional.of( "inapp" );
        else
            return Optional.empty();
    }

    @AnyThread
    public static @NonNull String buildWrongConnectionStateErrorMessage(
        @NonNull String prefix,
        @NonNull String expectedState,
        @NonNull IBillingConnectionState currentState)
    {
        // The chosen text completes "Wrong" or " wrong". Prefix "" gives "Wrong connection state
        // (...)", "Failed:" gives "Failed: wrong ...", and "Connect" ends in a letter and gives
        // "ConnectWrong ...". An all-whitespace prefix strips to empty and is treated like an
        // empty one.
        return String.format(
                "%s%song connection state (expected=%s current=%s)",
                prefix,
                (( (Function<String, Boolean>) (input) -> {
                if( prefix.isEmpty() )
                    return true;
                else {
                    final String str = prefix.stripTrailing();

                    if( !str.isEmpty() ) {
                        final char lastCh = str.charAt( str.length() - 1 );
                        return Character.isAlphabetic( lastCh ) || Character.isDigit( lastCh );
                    } else
                        return true;
                }

            }) ).apply( prefix) ? "W" : " w" ,
                expectedState,
                currentState );
    }
}

/*
 * Static list helpers split a list into its head and an unmodifiable tail and join strings or
 * stringified elements with a separator. Others append values or hash codes to a target list only
 * when the source is non-null. appendHashIfNotNullAsList goes through the Optional-based
 * appendHashIfNotNull, so a null source or an empty transformed list adds nothing.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class ListUtils {

    @NonNull
    public static <T> Optional<Pair<T, List<T>>> ejectFirst(@NonNull List<T> list) {
        // An empty list gives an empty Optional. Otherwise the tail runs from index 1 to the end:
        // for [a, b, c] lastIndex is 2 and subList(1, 3) gives [b, c], while a one-element list
        // gets an empty tail.
        return OptionalUtils.of(!list.isEmpty(), () -> list).map(
            (items) -> {
                final int lastIndex = items.size() - 1;
                return Pair.create(items.get(0), lastIndex > 0 ? 
                    ImmutableListFromCollection.unmodifiableListOfCollection(items.subList(1, lastIndex + 1)) : 
                    Collections.emptyList()
                );
            }
        );        
    }
    
    @NonNull
    public static String reduceToString(
        @NonNull List<String> strings) {
        return reduceToString(strings, ",");
    }
    
    @NonNull
    public static String reduceToString(
        @NonNull List<String> strings,
        @NonNull String spacer )
    {
        // The empty seed also marks "nothing joined yet", so an empty first string vanishes
        // without a separator: ["a", "b"] gives "a,b", ["", "b"] gives "b", and an empty list
        // gives "".
        return strings.stream()
            .reduce("", (text, str) -> text.isEmpty() ? str : (text + spacer + str));
    }

    @AnyThread
    @NonNull
    public static <T> String reduceToString(
        @NonNull List<? extends T> strings,
        @NonNull Function<T /* element */, String /*string*/> stringify)
    {
        return reduceToString(strings, stringify, ",");
    }

    @AnyThread
    @NonNull
    public static <T /* element */> String reduceToString(
        @NonNull List<? extends T> elements,
        @NonNull Function<T /* element */, String /*string*/> stringify,
        @NonNull String spacer )
    {
        // Null elements are skipped and add no separator. The third argument only merges partial
        // results of a parallel stream.
        return elements.stream().reduce("", (joined, nextElement) -> {
            if( nextElement != null )
                return joined.isEmpty() ? stringify.apply( nextElement ) : (joined + spacer + stringify.apply( nextElement ));
            else
                return joined;
        }, (joined1, joined2) -> joined1.isEmpty() ? joined2 : (joined1 + spacer + joined2));
    }

    @AnyThread
    public static <T> void appendIfNotNull( @NonNull List<T> list, @Nullable T element ) {
        if( element != null )
            list.add( element );
    }

    @AnyThread
    public static <T> void appendHashIfNotNull( @NonNull List<Integer> hashes, @Nullable T element ) {
        // Routes through the three-argument appendIfNotNull, so a non-null element adds its plain
        // hashCode.
        appendIfNotNull( hashes, element, Object::hashCode );
    }

    @AnyThread
    public static <T> void appendHashIfNotNull( @NonNull List<Integer> hashes, @Nullable T element, @NonNull Function<T, Optional<Integer>> transformToHash ) {
        Optional.ofNullable( element ).flatMap( transformToHash ).ifPresent( hashes::add );
    }

    @AnyThread
    public static <T> void appendHashIfNotNullAsList( @NonNull List<Integer> list, @Nullable T baseElement, @NonNull Function<T, List<Integer>> elementTransform ) {
        appendHashIfNotNull( list, baseElement, elementTransform.andThen( (elementTransformed) -> {
            // An empty transformed list adds nothing; otherwise the list's own hashCode is
            // appended.
            if( elementTransformed.isEmpty() )
                return Optional.empty();
            else
                return Optional.of( elementTransformed.hashCode() );
        } ) );
    }

    @AnyThread
    public static <T> void appendHashIfNotNullList( @NonNull List<Integer> list, @Nullable List<T> elements, @NonNull Function<T, Optional<Integer>> getHash ) {
        HashUtils.computeHashIfNotNullList( elements, getHash ).ifPresent( list::add );
    }

    @AnyThread
    public static <T /* result list item */, U /* index item type */> void appendIfNotNull( @NonNull List<T> list, @Nullable U baseElement, @NonNull Function<U, ? extends T> elementTransform ) {
        if( baseElement != null ) list.add( elementTransform.apply( baseElement ) );
    }
}

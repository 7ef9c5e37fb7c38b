/*
 * Counts a collection's elements, treating null as empty with size zero.
 */
package com.zenrirex.util;

import java.util.Collection;

public class CollectionUtils {

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}

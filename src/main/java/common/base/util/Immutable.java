/*
 * Wraps Guava ImmutableSet.copyOf, which keeps first-occurrence order, drops duplicates and
 * rejects null elements.
 */
package common.base.util;

import com.google.common.collect.ImmutableSet;

/**
 * Класс для создания неизменяемых коллекций
 */
public class Immutable {

    public static <E> ImmutableSet<E> set(Iterable<? extends E> elements) {
        return ImmutableSet.copyOf(elements);
    }

}

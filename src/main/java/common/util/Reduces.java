/*
 * Counts, in a single pass, how many elements of an iterable satisfy a Guava predicate.
 */
package common.util;

import com.google.common.base.Predicate;

public class Reduces {

  public static <T> int count(Iterable<T> iterable, Predicate<T> predicate) {
    int count = 0;
    for (T object : iterable)
      if (predicate.apply(object))
        count++;
    return count;
  }
}

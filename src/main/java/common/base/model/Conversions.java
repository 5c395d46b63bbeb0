/*
 * Loosely converts untyped field values to string and primitive forms. Each method checks runtime
 * types in order and takes the first match. When nothing matches, it returns a neutral default
 * ("", 0, false or an empty list) instead of throwing.
 */
package common.base.model;

import com.google.common.collect.Lists;

import common.base.Guid;
import common.base.Money;
import common.date.OptDate;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class Conversions {
  public static final DateTimeFormatter REVERSED_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  public static String toString(Object value) {
    if (value instanceof String)
      return (String) value;

    if (value instanceof Enum)
      return ((Enum<?>) value).name();

    if (value instanceof Money)
      return value.toString();

    // An OptDate with no date becomes ""; otherwise its LocalDate is formatted as yyyy-MM-dd.
    if (value instanceof OptDate)
      return ((OptDate) value).toLocalDate().map(Conversions::toString).orElse("");

    if (value instanceof LocalDate)
      return REVERSED_DATE_FORMATTER.format((LocalDate) value);

    if (value instanceof Guid)
      return ((Guid) value).value();

    // An empty Optional falls through to the final "" return; a present one is converted
    // recursively.
    if (value instanceof Optional && ((Optional) value).isPresent())
      return toString(((Optional) value).get());

    if (value instanceof Integer || value instanceof Long)
      // for ids
      return String.valueOf(value);

    return "";
  }

  /**
   * Only a boxed Integer converts; a Long, Short or Byte gives 0.
   */
  public static int toInt(Object value) {
    if (value instanceof Integer)
      return (Integer) value;

    return 0;
  }

  /**
   * A ZonedDateTime becomes epoch milliseconds; an Integer is not widened and gives 0.
   */
  public static long toLong(Object value) {
    if (value instanceof Long)
      return (Long) value;

    else if (value instanceof ZonedDateTime)
      return ((ZonedDateTime) value).toInstant().toEpochMilli();

    else
      return 0L;
  }


  /**
   * Only enum elements are kept, as their names, and other elements are skipped silently; a value
   * that is not a collection gives an empty list.
   */
  public static List<String> toStringList(Object value) {
    if (value instanceof Collection) {
      List<String> ret = Lists.newArrayList();
      Collection<?> values = (Collection<?>) value;
      for (Object v : values) {
        if (v instanceof Enum) {
          ret.add(((Enum<?>) v).name());
        }
      }
      return ret;
    } else {
      return Collections.emptyList();
    }
  }

  public static boolean toBoolean(Object value) {
    if (value instanceof Boolean)
      return (Boolean) value;

    return false;
  }

  /**
   * Integer input is narrowed by truncation, so 300 becomes 44 (300 minus 256).
   */
  public static byte toByte(Object value) {
    if (value instanceof Byte)
      return (Byte) value;
    else if (value instanceof Integer)
      return (byte) ((int) (Integer) value);
    else
      return (byte) 0;
  }

  /**
   * Uses the same narrowing as toByte, so 70000 becomes 4464 (70000 minus 65536).
   */
  public static short toShort(Object value) {
    if (value instanceof Short)
      return (Short) value;
    else if (value instanceof Integer)
      return (short) ((int) (Integer) value);
    else
      return (short) 0;
  }
}

/*
 * Enumerates five aggregate kinds: sum, count, average, maximum and minimum.
 */
package common.db;

public enum Aggregate {
  SUM,
  COUNT,
  AVG,
  MAX,
  MIN,
}

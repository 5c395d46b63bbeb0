package util.match;

/**
 * How to filter a filesystem?
 */
public enum FilterType {

  /**
   * Include matching folders/files with respect to the glob pattern.
   */
  INCLUDE,

  /**
   * Exclude all matching folders/files with respect to the glob pattern.
   */
  EXCLUDE
}

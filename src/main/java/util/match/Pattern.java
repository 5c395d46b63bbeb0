/*
 * Pairs a path pattern with the entry kind it matches; a null kind counts as ALL in getMatches,
 * equality and hashing, and paths compare without case.
 */
package util.match;

/**
 * A path pattern together with the kind of entries it matches.
 */
public final class Pattern {
  private final Matches matches;

  private final String path;

  public Pattern(final Matches matches, final String path) {
    super();
    this.matches = matches;
    this.path = path;
  }

  public Matches getMatches() {
    return matches == null ? Matches.ALL : matches;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof Pattern == false) {
      return false;
    }

    final Pattern other = (Pattern) obj;
    return getMatches() == other.getMatches() && other.path.equalsIgnoreCase(path);
  }

  @Override
  public int hashCode() {
    return path.toLowerCase().hashCode() ^ getMatches().ordinal();
  }

  /**
   * Passes the raw kind, so a null kind stays null in the copy.
   */
  public Pattern copy() {
    return new Pattern(matches, path);
  }
}

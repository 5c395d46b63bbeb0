package util.match;

import java.io.File;

/**
 * Matches a path pattern (e.g. <code>*.xml</code>) with a file.
 * <p>
 * Examples:
 * <ul>
 * <li><b>/src/share/resources/**</b> - all files and folders under the src/share/resources folder</li>
 * <li><b>*.zip</b> - all files and folders with .zip extension</li>
 * </ul>
 */
public class PathPatternMatcher {

  /**
   * A placeholder char that stands for a separator followed by "**" while the glob is translated;
   * a literal '|' in a pattern takes the same meaning.
   */
  private static final char DOUBLE_ASTERIX = '|';

  /**
   * Returns true if the given file tree path point represents a file that matches the given filter.
   * <p>
   * The <code>root</code> is used to compute the path of the descendant the filter is applied to.
   * 
   * @param root
   *          The root node determining the position of the given descendant node.
   * @param descendant
   *          the tree node to check
   * @param filter
   *          the filter that may or may not contain the filter pattern
   */
  public boolean matches(final File root, final File descendant, final Pattern filter) {

    boolean accepted = true;

    // check node against the node type pattern filter
    final Matches matches = filter.getMatches();
    if (matches != Matches.ALL
            && (matches == Matches.FILE && isDirectory(descendant) || (matches == Matches.DIR && !isDirectory(descendant)))) {
      accepted = false;
    }

    // check node path against the path pattern
    if (accepted) {
      accepted =
              matches(root.getAbsolutePath(), descendant.getAbsolutePath(), filter.getPath());
    }

    return accepted;
  }

  private boolean isDirectory(final File file) {
    return file.isDirectory()
            && (!(file instanceof de.schlichtherle.io.File) || !((de.schlichtherle.io.File) file)
                    .isArchive());
  }

  /**
   * Matches the path of the descendant relative to the root against the given pattern.
   * 
   * @param root
   *          Note that this parameter may contain a de.schlichtherle.io.File path.
   */
  private boolean matches(final String root, final String descendant, final String filter) {

    // process the descendant pattern filter in the context of the immediate
    // descendant, _not_ in the context of the tree root directory
    final String p = getRelativePath(descendant, root);
    // The root itself and paths outside the root never match.
    if ("".equals(p)) {
      return false;
    }

    // Compiled per call; matching ignores case, matching the lowercased relative path.
    final java.util.regex.Pattern pattern =
            java.util.regex.Pattern.compile(handlePattern(filter),
                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);

    final java.util.regex.Matcher matcher = pattern.matcher(p);
    return matcher.find();
  }

  /**
   * Returns the relative descendant file path.
   */
  public static String getRelativePath(final File descendant, final File root) {
    return getRelativePath(descendant.getAbsolutePath(), root.getAbsolutePath());
  }

  /**
   * Returns the relative descendant file path.
   */
  public static String getRelativePath(final String absoluteDescendantPath, final String root) {
    String path = "";
    // The descendant must start with root and have more after it; the remainder must begin with a
    // separator, so "c:/ab" is not under "c:/a".
    if (absoluteDescendantPath.startsWith(root) && absoluteDescendantPath.length() > root.length()) {
      int pos = root.length();
      if (endsWithPathSeparator(root)) {
        // A trailing separator on root is kept as the first character of the relative path.
        pos--;
      }

      final String tail = absoluteDescendantPath.substring(pos);
      if (isPathSeparator(tail.charAt(0))) {
        path = tail;
      }
    }

    // Lowercased so lookups against lowercased pattern sets are case insensitive.
    return path.toLowerCase();
  }

  /**
   * Returns <code>true</code> if the given string is not empty and the last character is a
   * path separator.
   */
  private static boolean endsWithPathSeparator(final String directory) {
    return directory.length() > 0 && isPathSeparator(directory.charAt(directory.length() - 1));
  }

  /**
   * Translates the ANT-style glob pattern to a regular expression string that is matched against
   * relative paths.
   */
  private String handlePattern(final String pattern) {
    final StringBuilder buffer = new StringBuilder();

    final String p =
            pattern.replace("/", File.separator).replace("\\", File.separator)
                    .replace(File.separator + "**", "|");

    for (final char c : p.toCharArray()) {

      if (c == '*') {
        appendAsterixPattern(buffer);
      } else if (c == DOUBLE_ASTERIX) {
        buffer.append("(\\").append(File.separator).append(".+)?");
      } else if (isPathSeparator(c)) {
        buffer.append("\\").append(File.separatorChar);
      } else if (c == '.') {
        buffer.append("\\.");
      } else {
        buffer.append(c);
      }
    }

    // a single file pattern like *.exe matches all file with this pattern in *all* folders,
    // so if no path separator exists, let's add one at the start of the line and handle it
    // like \\**.exe
    if (p.length() > 0) {
      if (isPathSeparator(p.charAt(0))) {
        buffer.insert(0, "^");
      } else if (!p.contains(File.separator)) {
        buffer.insert(0, File.separator);
        buffer.insert(0, "\\");
      }
      // A trailing star leaves the end open; any other ending must match the path end.
      if (!p.endsWith("*")) {
        buffer.append("$");
      }
    }

    return buffer.toString();
  }

  private void appendAsterixPattern(StringBuilder buffer) {
    // allow any character except the path separator
    buffer.append("[^\\").append(File.separator).append("]+");
  }

  private static boolean isPathSeparator(final char c) {
    return c == '/' || c == '\\';
  }

  // debug entry point
  public static void main(final String[] args) {
    final PathPatternMatcher matcher = new PathPatternMatcher();
    System.out.println(matcher.handlePattern("itc/**"));

  }
}

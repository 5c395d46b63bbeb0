package util.match;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implements the {@link FileFilter} by applying the given include patterns.
 */
public class PatternFileFilter implements FileFilter {

  private PathPatternMatcher matcher = new PathPatternMatcher();

  private File root;

  private Collection<Pattern> includes;

  private boolean allFoldersIncluded = true;

  /**
   * Lowercased prefix folders of absolute patterns, each with a leading separator, for exact match
   * against relative paths.
   */
  private Set<String> absolutePaths = Sets.newHashSet();

  private Set<String> relativePaths = Sets.newHashSet();

  /**
   * Folders directly before a "**" segment; anything below them is reachable.
   */
  private Set<String> absolutePatternStarts = Sets.newHashSet();

  private Set<String> relativePatternStarts = Sets.newHashSet();

  public PatternFileFilter(final File root, final Collection<Pattern> includes) {
    this.root = root;
    this.includes = includes;

    analyzeIncludes();
  }

  private void analyzeIncludes() {

    for (final Pattern pattern : includes) {
      final PathPattern p = new PathPattern(pattern.getPath(), pattern.getMatches());

      String prevSegment = "";
      for (final String segment : p.getSequence()) {

        // A segment ending in "**" is not a folder name itself, so its parent is stored as an
        // opened start instead.
        if (segment.endsWith("**")) {
          // A pattern that starts with "**" has no parent to record.
          if (!"".equals(prevSegment)) {
            if (p.isAbsolute()) {
              absolutePatternStarts.add(handlePath(prevSegment));
            } else {
              relativePatternStarts.add(handlePath(prevSegment));
            }
          }
        } else {
          if (p.isAbsolute()) {
            absolutePaths.add(handlePath(segment));
          } else {
            relativePaths.add(handlePath(segment));
          }
        }

        prevSegment = segment;
      }

      // folder patterns require checking the folders on the way to them
      if (pattern.getMatches() == Matches.DIR) {
        allFoldersIncluded = false;
      }
    }
  }

  private String handlePath(final String path) {
    // The leading separator matches the form returned by getRelativePath, e.g. "src" becomes
    // "/src".
    return (File.separator + path).toLowerCase();
  }

  /**
   * Returns <code>true</code> if the given file tree path point lies below a path that is
   * followed by <code>**</code> in one of the includes.
   * 
   * @param descendant
   */
  public boolean containsOpenedSubpath(final File descendant) {

    final String relativePath = PathPatternMatcher.getRelativePath(descendant, root);
    if ("".equals(relativePath)) {
      return false;
    }

    boolean ok = false;

    // check the absolute opened paths first
    for (final String subpath : absolutePatternStarts) {
      // Absolute starts must be a prefix of the relative path; relative ones may appear at any
      // depth.
      if (relativePath.startsWith(subpath)) {
        ok = true;
        break;
      }
    }

    // no match contained in absolute opened ones? check the relative ones with "contains"
    if (!ok) {
      for (final String subpath : relativePatternStarts) {
        if (relativePath.contains(subpath)) {
          ok = true;
          break;
        }
      }
    }

    return ok;
  }

  /**
   * Returns <code>true</code> if the given file tree path point represents a directory that lies
   * on the path of one of the includes.
   * 
   * @param descendant
   */
  public boolean isIntermediateFolder(final File descendant) {

    final String relativePath = PathPatternMatcher.getRelativePath(descendant, root);
    if ("".equals(relativePath)) {
      // The root itself is always on the way to every include.
      return true;
    }

    boolean ok = false;

    // check the absolute paths first
    if (!ok) {
      if (absolutePaths.contains(relativePath)) {
        ok = true;
      }
    }

    // no match contained in absolute ones? check the relative ones with "endsWith"
    if (!ok) {
      for (final String subpath : relativePaths) {
        // Relative patterns may sit at any depth, so the path only needs to end with the prefix,
        // e.g. "/java/common/src" ends with "/src".
        if (relativePath.endsWith(subpath)) {
          ok = true;
          break;
        }
      }
    }

    return ok;
  }

  @Override
  public boolean accept(final File descendant) {

    // No includes means every file is accepted.
    if (includes.isEmpty()) {
      return true;
    }

    boolean ok = false;
    for (final Pattern include : includes) {
      if (matcher.matches(root, descendant, include)) {
        ok = true;
        break;
      }
    }

    // also accept non-included nodes that are descendants of matched paths
    // (otherwise the matched references will never be reached)
    if (!ok && descendant.isDirectory()) {

      // if all folders are included or this is a part of the include pattern,
      // then accept this subtree
      ok = allFoldersIncluded || isIntermediateFolder(descendant);

      // if folder is not on path to pattern,
      // then it may be a member of opened pattern path
      if (!ok) {
        ok = containsOpenedSubpath(descendant);
      }
    }

    return ok;
  }

  public static void main(final String[] args) {
    final List<Pattern> includes =
            Arrays.asList(new Pattern[] { new Pattern(Matches.DIR, "/itc"),
                    new Pattern(Matches.DIR, "/kernel"), new Pattern(Matches.DIR, "/java/common"),
                    new Pattern(Matches.FILE, "src/**/*.java"),
                    new Pattern(Matches.FILE, "src/**/*.properties"),
                    new Pattern(Matches.FILE, "src/**/*.png"),
                    new Pattern(Matches.FILE, "src/**/*.xml"),
                    new Pattern(Matches.FILE, "src/**/*.xsd"),
                    new Pattern(Matches.FILE, "templates/**/*.xls"),
                    new Pattern(Matches.FILE, "build.xml") });

    final List<String> files =
            Arrays.asList(new String[] { "c:/java", "c:/java/common", "c:/java/common/src",
                    "c:/java/common/src/util", "c:/java/common/src/util/resources",
                    "c:/java/common/src/util/resources/Dialogs.properties" });

    final PatternFileFilter filter = new PatternFileFilter(new File("c:/"), includes);
    for (final String file : files) {
      System.out.println(file + " => " + filter.accept(new File(file)));
    }
  }
}

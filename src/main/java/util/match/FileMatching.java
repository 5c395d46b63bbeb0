package util.match;

import beans.pathchooser.FileNode;

import de.schlichtherle.io.File;

import java.util.Collection;

/**
 * Filters a file tree by applying the given filter.
 */
public class FileMatching {

  private Collection<Pattern> includes;

  private Pattern focused;

  private PathPatternMatcher matcher = new PathPatternMatcher();

  private FileNode root;

  private FileMatchingListener listener;

  private FileMatchingPredicate predicate;

  private PatternFileFilter filter;

  private boolean allFoldersIncluded = true;

  /**
   * Creates a file matcher for the given include criteria and special selected focus include
   * criterion.
   */
  public FileMatching(
          final FileNode root,
          final Collection<Pattern> includes,
          final Pattern focused,
          final FileMatchingListener listener,
          final FileMatchingPredicate predicate) {
    this.root = root;
    this.includes = includes;
    this.focused = focused;
    this.listener = listener;
    this.predicate = predicate;
    filter = new PatternFileFilter(root.getFile(), includes);

    // Must run after includes is set, since it scans them.
    analyzePatterns();
  }

  private void analyzePatterns() {

    // the matching is much quicker if all folders below the root are traversed,
    // so let's see if there is any folder pattern that requires to analyze path patterns below the
    // root path
    for (final Pattern pattern : includes) {
      if (pattern.getMatches() == Matches.DIR) {
        allFoldersIncluded = false;
        break;
      }
    }
  }

  public void run() {
    applyFilters(root);
  }

  private void applyFilters(final FileNode node) {
    final File rootFile = root.getFile();
    final File nodeFile = node.getFile();

    // the root node itself is neither included nor excluded
    if (!nodeFile.equals(rootFile)) {
      // do not accept nodes if include patterns are defined and if no pattern matches
      // for excluded nodes, pass information to the listener that this path has become
      // excluded
      boolean processed = includes.isEmpty();
      for (final Pattern pattern : includes) {
        if (matcher.matches(rootFile, nodeFile, pattern)) {
          processed = true;
          // The focused pattern wins and stops the scan; other matching patterns may each report a
          // non-focused include first.
          if (pattern.equals(focused)) {
            listener.include(node, true);
            break;
          } else {
            listener.include(node, false);
          }
        }
      }

      if (processed) {
        if (includes.isEmpty()) {
          listener.include(node, false);
        }
      } else {
        listener.exclude(node);
      }
    }

    // if this is a folder that is accepted by the predicate
    // and either all folders are included,
    // or this folder lies on the path of an include pattern,
    // then apply the filters to it
    if (node.isFolder() && predicate.isFolderAccepted(node) && ((!allFoldersIncluded
            && !filter.isIntermediateFolder(node.getFile())
            && !filter.containsOpenedSubpath(nodeFile) ? false : true))) {
      for (final FileNode child : node.getChildren()) {
        applyFilters(child);
      }
    }
  }
}

package util.match;

import beans.pathchooser.FileNode;

/**
 * Lets the client stop recursion into folders it does not want traversed.
 */
public interface FileMatchingPredicate {

  /**
   * True if the folder is accepted.
   */
  boolean isFolderAccepted(FileNode node);
}

package util.match;

import beans.pathchooser.FileNode;

/**
 * Used to inform the client about path pattern matching.
 */
public interface FileMatchingListener {

  /**
   * The given tree node's path is not matched by any path pattern.
   */
  void exclude(FileNode node);

  /**
   * The given tree node's path is matched by a path pattern.
   * 
   * @param focus
   *          <code>true</code> if this path pattern is the focused one
   */
  void include(FileNode node, boolean focus);
}

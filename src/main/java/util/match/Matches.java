package util.match;

import common.swing.Resources;

/**
 * What to match in the glob pattern?
 */
public enum Matches {

  /**
   * Folders and files.
   */
  ALL,

  /**
   * Files only.
   */
  FILE,

  /**
   * Folders only.
   */
  DIR;

  @Override
  public String toString() {
    // The display text comes from the resource key equal to the constant name.
    return Resources.getText(name(), Matches.class);
  }
}

/*
 * Pairs a file on disk with the name to show for it.
 */
package base.files.model;

import java.io.File;

public class FileWithName {

  public final File file;
  public final String name;

  public FileWithName(File file, String name) {
    this.file = file;
    this.name = name;
  }
}

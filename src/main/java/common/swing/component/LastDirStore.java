/*
 * Reads and records the folder a file chooser opens in.
 */
package common.swing.component;

import java.io.File;
import java.util.Optional;

public interface LastDirStore {
  Optional<File> lastDir();
  void storeLastDir(File file);
}

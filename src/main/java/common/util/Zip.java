/*
 * Builds a zip archive from files and unpacks an archive into a folder, using TrueZIP's virtual
 * file API.
 */
package common.util;

import common.base.util.ZipUtils;

import de.schlichtherle.io.File;

import java.io.IOException;

public class Zip {

  public static void compress(File desc, File... args) throws IOException {
    ZipUtils.setEncoding();
    for (File d : args)
      ZipUtils.compress(desc, d, "");
    // Unmounting writes the archive's pending changes out to the real zip file.
    File.umount(desc);
  }

  public static void decompress(java.io.File zip, java.io.File dest) throws IOException {
    File source = new File(zip);
    // Entry names are decoded through a CP866 detector. A false result from the copy is turned
    // into an IOException.
    if (!source.copyAllTo(dest, ZipUtils.createCp866Detector()))
      throw new IOException("Zip decompressing error of file " + zip.getPath());
    File.umount();
  }
}

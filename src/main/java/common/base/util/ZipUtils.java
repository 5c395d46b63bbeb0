/*
 * Builds zip archives in two ways. compress(target, files) writes a flat zip of the given files
 * through a plain ZipOutputStream. compressDirectory copies a directory tree into an archive
 * through the TrueZIP file API with Cp866 entry names; the recursive compress overload extends the
 * entry path by one segment per level, and the archive is unmounted at the end to commit its
 * changes.
 */
package common.base.util;

import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.archive.zip.Zip32Driver;
import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ZipUtils {

    public static void compress(File target, Collection<File> files) throws IOException {
        final int BUFFER = 1024;
        byte[] buffer = new byte[BUFFER];

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            for (File file : files) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Entries use only the file name, so every file sits at the archive root.
                    zos.putNextEntry(new ZipEntry(file.getName()));

                    int length;
                    // Copies in 1 KB chunks until read reports the end of the stream.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                }
            }

            zos.flush();
        }
    }

    public static void setEncoding() {
        // Sets the process-wide default archive detector, so TrueZIP files created without an
        // explicit detector get Cp866 entry names too.
        if (Charset.isSupported("Cp866")) {
            de.schlichtherle.io.File.setDefaultArchiveDetector(createCp866Detector());
        } else {
            String message = "Cp866 charset is not supported.";
            System.out.println(message);
            Logger.getLogger(ZipUtils.class).error(message);
        }
    }

    public static void compressDirectory(de.schlichtherle.io.File archive, de.schlichtherle.io.File directory) throws IOException {
        setEncoding(); // fix encoding (cp866)

        File[] files = directory.listFiles();
        // Each top-level child starts from an empty path, so the directory's contents sit at the
        // archive root and the directory itself is not an entry.
        for (File file : files) {
            compress(archive, file, "");
        }

        de.schlichtherle.io.File.umount(archive);
    }

    public static void compress(de.schlichtherle.io.File archive, File file, String dir) throws IOException {
        final String fileName = file.getName();
        // Dir "a" and file "b.txt" give "a/b.txt"; a null or empty dir gives just the file name.
        final String newDir = dir == null || "".equals(dir) ? fileName : dir + "/" + fileName;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File tmp : files) {
                compress(archive, tmp, newDir);
            }

        } else {
            de.schlichtherle.io.FileOutputStream fos = null;
            de.schlichtherle.io.FileInputStream fis = null;
            try {

                fis = new de.schlichtherle.io.FileInputStream(file);

                fos = new de.schlichtherle.io.FileOutputStream(new de.schlichtherle.io.File(
                        archive,
                        newDir,
                        file instanceof de.schlichtherle.io.File ? ((de.schlichtherle.io.File)file).getArchiveDetector() : createCp866Detector()
                ));

                de.schlichtherle.io.File.cat(fis, fos);
            } finally {
                // Closing in finally releases both streams even when the copy throws.
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            }
        }
    }

    public static DefaultArchiveDetector createCp866Detector() {
        return new DefaultArchiveDetector("zip", new Cp866ZipDriver());
    }

    /**
     * A zip driver fixed to the Cp866 charset for entry names.
     */
    public static class Cp866ZipDriver extends Zip32Driver {
        public Cp866ZipDriver() {
            super("Cp866");
        }
    }
}

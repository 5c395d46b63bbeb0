/*
 * File-system helpers for desktop code: recursive directory copy and emptying, name and extension
 * parsing, listing that returns empty arrays instead of null, stream and Base64 transfer into
 * files, and a Swing file chooser. selectFile builds its filter through fileFilter. The copy and
 * delete routines recurse depth first into subdirectories.
 */
package common.base.util;

import com.google.common.base.CharMatcher;
import com.google.common.io.Files;

import java.awt.Component;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class FileUtils {

    /**
     * Копировать содержимое директории {@code from} в папку {@code to}
     */
    public static void copyDirToDir(File from, File to) throws IOException {
        // The source folder itself is recreated inside to, so copyDirToDir(/a/src, /b) fills
        // /b/src.
        copyDir(from, new File(to, from.getName()));
    }

    /**
     * Копировать содержимое директории {@code from} в {@code to}
     */
    public static void copyDir(File from, File to) throws IOException {
        if (to.exists()) {
            if (!to.isDirectory()) {
                throw new IOException("Destination '" + to + "' exists but is not a directory");
            }
        } else {
            if (!to.mkdirs()) {
                throw new IOException("Destination '" + to + "' directory cannot be created");
            }
            // Only a newly created destination gets the source's modification time; an existing
            // destination keeps its own.
            to.setLastModified(from.lastModified());
        }
        if (!to.canWrite()) {
            throw new IOException("Destination '" + to + "' cannot be written to");
        }
        File[] files = from.listFiles();
        // listFiles returns null when from is not a directory or cannot be read, and that is
        // reported as an IOException instead of being treated as empty.
        if (files == null) {
            throw new IOException("Failed to list contents of " + from);
        }
        for (File src : files) {
            File dest = new File(to, src.getName());
            if (src.isDirectory()) {
                copyDir(src, dest);
            } else {
                Files.copy(src, dest);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is logged and swallowed and null is ignored, so this can sit in a
            // finally block without replacing an earlier exception.
            Log.write(e);
        }
    }

    public static String getFileNameWithoutExt(File file) {
        return getFileNameNoExt(file.getName());
    }

    public static String getFileNameNoExt(String filePath) {
        int i = filePath.lastIndexOf("/");
        // Only '/' separates directories, and a path ending in '/' is kept whole. For example,
        // "dir/a.tar.gz" gives "a.tar" and ".bashrc" gives an empty string.
        String fileName = i == -1 | i >= filePath.length() - 1 ? filePath : filePath.substring(i + 1);
        int idx = fileName.lastIndexOf(".");
        return idx != -1 ? fileName.substring(0, idx) : fileName;
    }

    public static String getExt(File file) {
        return getExt(file.getName());
    }

    public static String getExt(String filePath) {
        int lastDotIndex = filePath.lastIndexOf(".");
        // The part after the last dot is lowercased, and a missing or trailing dot gives "". For
        // example, "Photo.JPG" gives "jpg" and "name." gives "".
        return lastDotIndex != -1 && lastDotIndex < filePath.length() - 1 ?
                filePath.substring(lastDotIndex + 1).toLowerCase() : "";
    }

    private static final String BAN_CHARS = "\\/:*?><|";

    public static String safeFilename(String fileName) {
        fileName = fileName.replace("\"", "");
        // Double quotes are dropped and each banned character becomes '_', so "a:b?.txt" becomes
        // "a_b_.txt".
        return CharMatcher.anyOf(BAN_CHARS).replaceFrom(fileName, '_');
    }


    /**
     * Выбор файла в диалоговом окне
     *
     * @param title      заголовок окна диалога
     * @param curOrFalse текущий файл (если нет, то используется первый корневой каталог)
     * @param exts       список допустимых расширений файлов
     * @param descr      описание типа файлов для диалоговой панели
     * @return выбранный файл или {@link Optional#empty}
     */
    public static Optional<File> selectFile(
            String title, Component cmp,
            Optional<File> curOrFalse, List<String> exts, String descr) {
        Optional<File> selected = Optional.empty();
        // These labels are written into the global UIManager defaults, so they stay in effect for
        // file choosers created later.
        UIManager.getDefaults().put("FileChooser.directoryOpenButtonText", "Открыть");
        UIManager.getDefaults().put("FileChooser.cancelButtonText", "Отмена");
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fileFilter(exts, descr));
        // With no current file, the dialog opens at the first file-system root; cancelling or
        // closing it leaves the result empty.
        fc.setCurrentDirectory(curOrFalse.orElseGet(() -> File.listRoots()[0]));
        if (fc.showDialog(cmp, "Выбрать") == JFileChooser.APPROVE_OPTION)
            selected = Optional.of(fc.getSelectedFile());
        return selected;
    }

    public static FileFilter fileFilter(List<String> exts, String descr) {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName();
                // Directories are always accepted so the user can navigate. The name is lowercased
                // before matching, so exts must be lowercase and given without the leading dot.
                return f.isDirectory() || exts.stream().anyMatch(ext -> name.toLowerCase().endsWith("." + ext));
            }

            @Override
            public String getDescription() {
                return descr;
            }
        };
    }


    /**
     * Удаление всех файлов во всех подпапках
     */
    public static void cleanDirectory(File dirPath) {
        // Only the contents are removed and dirPath itself is kept; a missing path or a plain file
        // is left untouched.
        if (dirPath.exists() && dirPath.isDirectory()) {
            deleteFiles(dirPath);
        }
    }

    private static void deleteFiles(File dirPath) {
        if (dirPath.isDirectory()) {
            File[] list = dirPath.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isDirectory()) {
                        deleteFiles(f);
                        // File.delete removes only empty directories, so each subdirectory is
                        // emptied first; a failed deletion is silently ignored.
                        f.delete();
                    } else {
                        f.delete();
                    }
                }
            }
        }
    }

    public static File[] listFiles(File dir, java.io.FileFilter filter) {
        File[] result = dir.listFiles(filter);
        // A null from listFiles, for a non-directory or a read error, becomes an empty array so
        // callers can iterate directly.
        return result == null ? new File[0] : result;
    }

    public static File[] listFiles(File dir, String ext) {
        File[] result = dir.listFiles(f ->
                f.getPath().toLowerCase().endsWith("." + ext));
        return result == null ? new File[0] : result;
    }

    public static String replaceExt(File file, String ext) {
        return replaceExt(file.getName(), ext);
    }

    private static String replaceExt(String fileName, String ext) {
        int idx = fileName.lastIndexOf(".");
        // Only the name is returned, without the parent path. For example, "a.txt" with "pdf"
        // gives "a.pdf", and "README" gives "README.pdf".
        return idx == -1 ? fileName + "." + ext :
                fileName.substring(0, idx) + "." + ext;
    }

    public static void writeStreamToFile(InputStream iStrm, File f) throws IOException {
        // An existing file is overwritten; the stream is read to its end but is not closed here.
        java.nio.file.Files.copy(iStrm, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean deleteEventually(File file) {
        if (!file.delete()) {
            // False means the file was only scheduled for deletion when the JVM exits.
            file.deleteOnExit();
            return false;
        }
        return true;
    }

    public static String toBase64(File file) throws IOException {
        // The MIME encoder wraps its output into lines of at most 76 characters, and the MIME
        // decoder in writeFromBase64 skips those line separators.
        return Base64.getMimeEncoder().encodeToString(Files.toByteArray(file));
    }

    public static void writeFromBase64(String content, File file) throws IOException {
        Files.write(Base64.getMimeDecoder().decode(content), file);
    }
}

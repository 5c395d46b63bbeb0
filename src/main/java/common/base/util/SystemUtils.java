/*
 * OS constants and opening a file's location in the desktop file manager. openExplorer picks a
 * command from the OS name: on Windows, Explorer with the file selected; on macOS, open with the
 * path; on any other OS it throws IllegalStateException.
 */
package common.base.util;

import java.io.File;
import java.io.IOException;

public class SystemUtils {

    public static final String USER_DIR = System.getProperty("user.dir");

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Evaluated once at class load, whereas isWindows reads the property on every call.
     */
    private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");

    public static void openExplorer(File selectedFile) throws IOException {
        openExplorer(selectedFile.getAbsolutePath());
    }

    public static void openExplorer(String absolutePath) throws IOException {
        if(isWindows()) {
            // "/select," makes Explorer open the containing folder with the file highlighted; the
            // process is started and not waited for.
            new ProcessBuilder( "explorer.exe", "/select,", absolutePath ).start();
        }
        else if (isMac())
        {
            new ProcessBuilder( "open", absolutePath ).start();
        } else
        {
            throw new IllegalStateException("Not implemented in " + System.getProperty("os.name"));
        }
    }

    public static boolean isMac() {
        return IS_MAC;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static File programDirectory() {
        return new File(SystemUtils.USER_DIR);
    }
}

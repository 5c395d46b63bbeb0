package beans.pathchooser;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;

import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

/**
 *  does the populating of folders/archives for FileNode.getChildren()
 */
@SuppressWarnings({"MagicNumber"})
public class FileNodeCreator {
    private FileFilter fileFilter;


    // Archive-aware File objects report ZIP files as folders, so the check asks the underlying
    // plain file.
    private static final class DirectoryFileFilterNoZip implements FileFilter {
        static final DirectoryFileFilterNoZip INSTANCE = new DirectoryFileFilterNoZip();

        /**
         * Accept if and only if this is a real folder; archives are not treated as folders.
         *
         * @param f the file to test
         * @return {@code true} for each real folder, {@code false} otherwise.
         */
        public boolean accept(java.io.File f) {
            if (f instanceof File) {
                return ((File) f).getDelegate().isDirectory();
            }
            return f.isDirectory();
        }
    }

    private static final class MyDirectoryFileFilter implements FileFilter {
        static final MyDirectoryFileFilter INSTANCE = new MyDirectoryFileFilter();

        /**
         * Accept if and only if this is a folder or ZIP file.
         *
         * @param f the file to test
         * @return {@code true} for each folder and ZIP file, {@code false} otherwise.
         */
        public boolean accept(java.io.File f) {
            // Accepts ".zip" only on archive-aware File objects; a plain java.io.File still has to
            // be a real folder.
            if ((f instanceof File) && f.getName().endsWith(".zip")) {
                return true;
            } else return f.isDirectory();
        }
    }


    public FileNodeCreator(PathChooserMode pathChooserMode) {
        // With any other mode the filter stays null, and then listFiles returns every entry.
        if (pathChooserMode == PathChooserMode.DIR) {
            fileFilter = DirectoryFileFilterNoZip.INSTANCE;
        } else if (pathChooserMode == PathChooserMode.DIR_AND_ZIP) {
            fileFilter = MyDirectoryFileFilter.INSTANCE;
        }
    }

    public FileNodeCreator(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public List<FileNode> getChildren(FileNode node) {
        File file = node.getFile();
        // Identity check: only the shared superRoot instance gets the synthetic list of start
        // folders and drives.
        if (file == FileNode.superRoot) {        // is virtual-root of tree?
            List<FileNode> children = Lists.newArrayList();
            children.add(new FileNode(new File(FileSystemView.getFileSystemView().getDefaultDirectory()), node, this));
            children.add(new FileNode(new File(FileSystemView.getFileSystemView().getHomeDirectory()), node, this));
            for (java.io.File f : File.listRoots()) {    // all available drives
                // Skips roots whose path starts with "a", such as a floppy drive, which could
                // stall or fail on access.
                if (!f.getPath().toLowerCase().startsWith("a")) {
                    children.add(new FileNode(new File(f), node, this));
                }
            }
            return children;
        } else {
            // get files, folders & zip-files
            File[] childFiles = (File[]) file.listFiles(fileFilter);
            // listFiles returns null when the folder cannot be read, which is shown as having no
            // children.
            if (childFiles != null) {
                List<FileNode> children = Lists.newArrayList();
                for (File f : childFiles) {
                    children.add(new FileNode(f, node, this));
                }
                return children;
            } else {
                return Collections.emptyList();
            }
        }
    }

    public static boolean isDirectory(java.io.File f) {
        return isArchive(f) || f.isDirectory();
    }

    public static boolean isArchive(java.io.File f) {
        // Case-sensitive, so a name ending in ".ZIP" is not treated as an archive.
        return f.getName().endsWith(".zip");
    }

    public static boolean isArchive(FileNode node) {
        return isArchive(node.getFile());
    }
}

package beans.folderchooser;

import com.jidesoft.plaf.basic.LazyMutableTreeNode;
import com.jidesoft.swing.FolderChooser;

import java.io.File;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Lazy folder node: its subfolders are read from the chooser's file-system view on first expansion.
 */
public class BasicFileSystemTreeNode extends LazyMutableTreeNode {
  private final File _file;
  private final FolderChooser _folderChooser;

  protected BasicFileSystemTreeNode(File file, FolderChooser folderChooser) {
    super(file);
    _file = file;
    _folderChooser = folderChooser;
  }

  public static BasicFileSystemTreeNode createFileSystemTreeNode(File file, FolderChooser folderChooser) {
    return new BasicFileSystemTreeNode(file, folderChooser);
  }

  private FileSystemView getFileSystemView() {
    return _folderChooser.getFileSystemView();
  }

  @Override
  protected void initChildren() {
    File[] files = getFileSystemView().getFiles(_file, _folderChooser.isFileHidingEnabled());
    Arrays.sort(files);
    for (File file : files) {
      if (getFileSystemView().isTraversable(file)) {
        add(createFileSystemTreeNode(file, _folderChooser));
      }
    }
  }

  /**
   * Until its children are read a folder is shown as expandable, so the tree does not read every
   * folder just to draw it.
   */
  @Override
  public boolean isLeaf() {
    return isLoaded() && getChildCount() == 0;
  }

  public File getFile() {
    return _file;
  }

  public String getName() {
    return getFileSystemView().getSystemDisplayName(_file);
  }

  public Icon getIcon() {
    return getFileSystemView().getSystemIcon(_file);
  }

  @Override
  public String toString() {
    return getName();
  }
}

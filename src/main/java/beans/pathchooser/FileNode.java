/*
 * A node in a file tree whose children are built lazily: the first getChildren call asks the
 * FileNodeCreator for them, sorts them and caches them. The children list and the childIndices map
 * are rebuilt together by syncIndices after every insert or removal, so getIndex is a map lookup.
 * The node's kind (folder or leaf) is fixed at construction.
 */
package beans.pathchooser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.Datetime;

import de.schlichtherle.io.File;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import common.base.util.StringUtils;

@SuppressWarnings({"MagicNumber"})
public class FileNode {

  protected List<FileNode> children = Lists.newArrayList();
  protected Map<FileNode, Integer> childIndices = Maps.newHashMap();

  protected FileNode parent;
  // The virtual root is recognised by identity (==) here and in FileNodeCreator, so only this
  // instance counts, not another File built from an empty path.
  public static final File superRoot = new File("");
  private File file;
  private boolean childrenCreated, dir;
  private FileNodeCreator fileNodeCreator;
  private boolean showFullPath;


  public FileNode(File file, FileNode parent, FileNodeCreator fileNodeCreator) {
    this.file = file;
    this.parent = parent;
    // A folder here includes .zip archives, because FileNodeCreator.isDirectory accepts them, and
    // also the superRoot marker.
    this.dir = (file != null && FileNodeCreator.isDirectory(file)) || file == superRoot;
    this.fileNodeCreator = fileNodeCreator;
  }

  public FileNode(File file, FileNodeCreator fileNodeCreator) {
    this(file, null, fileNodeCreator);
  }

  public FileNode(String pathname, FileNodeCreator fileNodeCreator) {
    this(new File(pathname), fileNodeCreator);
  }

  public void setShowFullPath(boolean showFullPath) {
    this.showFullPath = showFullPath;
  }

  public String getLabel() {
    if (showFullPath) {
      return file.getAbsolutePath();
    }
    // A drive root such as "C:\" has an empty name, so its path is used with the trailing
    // separator removed, giving "C:".
    String s = file.getName();
    // if s == "" then it is the (whole) root
    if (StringUtils.isEmpty(s)) {
      s = file.getPath();
      if (s.endsWith(File.separator)) {
        s = s.substring(0, s.length() - 1);
      }
    }
    return s;
  }

  public long getLength() {
    return file.length();
  }

  public boolean isLeaf() {
    return !isFolder();
  }

  public boolean isFolder() {
    return dir;
  }

  public Datetime getLastModified() {
    return new Datetime(file.lastModified());
  }

  // Mutable tree node

  public void addChild(FileNode child) {
    insertChild(child, children.size());
  }

  public void insertChild(FileNode child, int index) {
    children.add(index, child);
    child.setParent(this);
    // Rebuilding the whole map on each insert makes loading n children cost about n²/2 map puts.
    syncIndices();
  }

  public void removeChild(FileNode child) {
    children.remove(child);
    child.setParent(null);
    syncIndices();
  }

  // Keys use FileNode identity, since equals is not overridden here; if the same node appears
  // twice, the map keeps its last index.
  protected void syncIndices() {
    childIndices.clear();
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        childIndices.put(children.get(i), i);
      }
    }
  }

  public void setParent(FileNode parent) {
  }

  public int getIndex(FileNode child) {
    if (child == null) {
      return -1;
    }
    // Returns -1 for null or for a node that is not one of this node's children.
    return childIndices.containsKey(child) ? childIndices.get(child) : -1;
  }

  public void removeFromParent() {
  }

  public FileNode getParent() {
    return parent;
  }

  public List<FileNode> getChildren() {
    // The listing happens only once; later calls return the cached list even if the directory's
    // contents have changed.
    if (!childrenCreated) {
      List<FileNode> avlFileNodes = fileNodeCreator.getChildren(this);
      // Puts folders and archives before files, and real folders before archives; Collections.sort
      // is stable, so ties keep the creator's order. Example: [a.txt, x.zip, docs] becomes [docs,
      // x.zip, a.txt].
      Collections.sort(avlFileNodes, new Comparator<FileNode>() {
        public int compare(FileNode o1, FileNode o2) {
          if (o1.isFolder() && o2.isLeaf()) {
            return -1;
          } else if (o1.isLeaf() && o2.isFolder()) {
            return 1;
          } else if (o1.isFolder() && o2.isFolder()) {
            if (FileNodeCreator.isArchive(o1) && !FileNodeCreator.isArchive(o2)) {
              return 1;
            } else if (!FileNodeCreator.isArchive(o1) && FileNodeCreator.isArchive(o2)) {
              return -1;
            } else {
              return 0;
            }
          } else {
            return 0;
          }
        }
      });
      for (FileNode child : avlFileNodes) {
        addChild(child);
      }
      childrenCreated = true;
    }
    return children;
  }


  @Override
  public String toString() {
    return getLabel();
  }


  public File getFile() {
    return file;
  }
}

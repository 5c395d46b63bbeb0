/*
 * Turns a Swing component, and optionally its descendants, into a drop target for files, passes
 * the dropped files filtered by extension to a Listener, and swaps in a highlight border while an
 * acceptable drag hovers. The constructors build one DropTargetListener that every registered
 * component shares. dragEnter decides whether to accept the drag and sets the highlight. dragExit
 * and drop restore the border captured at construction, and drop expands directories through
 * filterFiles. makeDropTarget keeps the DropTargets in step with changes to the component
 * hierarchy.
 */
package common.swing.util;

import com.google.common.collect.Lists;

import common.base.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 *  Receives notification when files are dropped on it.
 */
public class FileDrop {
	
  /**
   * Thickness of the orange line in dragBorder; the same amount is subtracted from the inner
   * inset.
   */
  public static final int DRAG_BORDER_WIDTH = 3;
	
  /**
   * Border that the highlighted component had when this FileDrop was built; it is put back on a
   * rejected enter, on exit and after a drop.
   */
  private transient Border normalBorder;
  private transient DropTargetListener dropListener;
  /**
   * Matched against getFileExt output, which is lowercase and has no dot, so entries must be
   * written the same way; an empty set accepts every file.
   */
  private Set<String> extensions;
  /**
   * When true, makeDropTarget also recurses into the children that exist at construction time.
   */
  private boolean attachDropTargetToChildren;
  
  /**
   * The panel must already have a border, because its insets are read here.
   */
  public static Border dragBorder(JPanel panel) {
    // Only the top inset is used: a top inset of 5 gives an orange line of 3 around
    // Swing.emptyBorder(2).
    Insets borderInsets = panel.getBorder().getBorderInsets(panel);
    return BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.ORANGE, DRAG_BORDER_WIDTH),
      Swing.emptyBorder(borderInsets.top - DRAG_BORDER_WIDTH)
    );
  }
  
  /**
   * The panel is both the drop target and the highlighted component, and dragBorder supplies the
   * highlight.
   */
  public FileDrop(JPanel panel, Set<String> extensions, boolean attachDropTargetToChildren, Listener listener) {
    this(panel, panel, dragBorder(panel), extensions, attachDropTargetToChildren, listener);
  }
  
  public FileDrop(JComponent comp, Border normalBorder, Set<String> extensions, boolean attachDropTargetToChildren, Listener listener) {
    this(comp, comp, normalBorder, extensions, attachDropTargetToChildren, listener);
  }
  
  /**
   * The normalBorder parameter is the highlight shown during an acceptable drag, while the field
   * of the same name stores darkBorderComponent's current border.
   */
  public FileDrop(final JComponent comp, final JComponent darkBorderComponent, final Border normalBorder, Set<String> extensions, boolean attachDropTargetToChildren, final Listener listener) {
    this.normalBorder = darkBorderComponent.getBorder();
    this.extensions = extensions;
    this.attachDropTargetToChildren = attachDropTargetToChildren;
    
    dropListener = new DropTargetListener() {
      
      @Override
      public void dragEnter(DropTargetDragEvent event) {
        // Is this an acceptable drag event?
        boolean anyIsAcceptable = false;
        Transferable transferable = event.getTransferable();
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                Object data = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                if (data instanceof List) {
                  // One directory, or one file with a listed extension, is enough to accept the
                  // whole drag; the per-file filtering happens later in drop.
                  for (Object dropped : (List<?>) data) {
                    if (dropped instanceof File) {
                      File file = (File) dropped;
                      String fileName = file.getName().toLowerCase();
                      String ext = getFileExt(fileName);
                      if (file.isDirectory() || extensions.isEmpty() || extensions.contains(ext)) {
                        anyIsAcceptable = true;
                        break;
                      }
                    }
                  }
                }
            } catch (UnsupportedFlavorException | IOException e1) {
              Log.write(e1);
            }
          // This decision sits inside the file-list check, so drags without that flavor are
          // neither accepted nor rejected here and the border stays as it is.
          if (anyIsAcceptable) {
            event.acceptDrag(DnDConstants.ACTION_COPY);
            // This refers to the constructor parameter, so the highlight border is shown.
            darkBorderComponent.setBorder(normalBorder);
          } else {
            event.rejectDrag();
            darkBorderComponent.setBorder(FileDrop.this.normalBorder);
          }
          darkBorderComponent.repaint();
        }
      }
      
      @Override
      public void dragOver(DropTargetDragEvent evt) {
      }
      
      @Override
      public void drop(DropTargetDropEvent event) {
        try {
          Transferable transferable = event.getTransferable();
          if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // The drop has to be accepted before getTransferData can be read.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            @SuppressWarnings("unchecked")
            List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            File[] array = new File[droppedFiles.size()];
            droppedFiles.toArray(array);
            // With no listener the drop still completes; the files are simply not passed on.
            if (listener != null) {
              ArrayList<File> files = Lists.newArrayList();
              filterFiles(array, files);
              listener.filesDropped(files);
            }
            event.getDropTargetContext().dropComplete(true);
          }
        } catch (IOException | UnsupportedFlavorException e) {
          // A failure while reading the data rejects the drop; the finally block still restores
          // the border.
          event.rejectDrop();
        } finally {
          darkBorderComponent.setBorder(FileDrop.this.normalBorder);
        }
      }
      
      @Override
      public void dragExit(DropTargetEvent evt) {
        darkBorderComponent.setBorder(FileDrop.this.normalBorder);
      }
      
      @Override
      public void dropActionChanged(DropTargetDragEvent evt) {
      }
      
    };
    
    makeDropTarget(comp);
  }
  
  /**
   * Walks directories recursively and keeps only files whose extension passes the filter. For
   * example, a folder holding x.PNG and y.txt with extensions {"png"} yields [x.PNG]. A null
   * array, as listFiles can return, adds nothing.
   */
  private void filterFiles(File[] files, List<File> resultFiles) {
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) {
        filterFiles(f.listFiles(), resultFiles);
      } else if (extensions.isEmpty() || extensions.contains(getFileExt(f.getName()))) {
        resultFiles.add(f);
      }
    }
  }
  
  /**
   * Takes the text after the last dot, so "photo.Tar.GZ" gives "gz"; a name with no dot gives an
   * empty string.
   */
  private String getFileExt(String fileName) {
    String ext = "";
    int i = fileName.lastIndexOf('.');
    if (i != -1) {
      ext = fileName.substring(i + 1).toLowerCase(); // without dot and lowercase
    }
    return ext;
  }
  
  public DropTargetListener getDropListener() {
    return dropListener;
  }

  /**
   * A new DropTarget attaches itself to comp and replaces any earlier one. The hierarchy listener
   * therefore clears it whenever comp loses its parent and re-creates it on any other hierarchy
   * change. Children added after this call get no drop target.
   */
  private void makeDropTarget(final Component comp) {
    // Add or remove the drop target whenever the hierarchy changes
    comp.addHierarchyListener(e -> {
      if (comp.getParent() == null) {
        comp.setDropTarget(null);
      } else {
        new DropTarget(comp, dropListener);
      }
    });

    // Make drop target right away if already attached to a parent
    if (comp.getParent() != null) {
      new DropTarget(comp, dropListener);
    }

    if (attachDropTargetToChildren) {
      // The recursion covers grandchildren too, because attachDropTargetToChildren stays set.
      Container thisParent = (Container) comp; // This component as a container
      Component[] comps = thisParent.getComponents(); // Components kids of this parent
      for (Component c : comps) {
        makeDropTarget(c);
      }
    }
  }

  /**
   * Clears the drop targets of c and all of its descendants, and returns whether c is a Container.
   * The hierarchy listeners added by makeDropTarget are left in place.
   */
  public static boolean remove(Component c) {
    c.setDropTarget(null);
    if (c instanceof Container) {
      Component comps[] = ((Container) c).getComponents();
      for (Component comp : comps) {
        remove(comp);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Implement this inner interface to listen for when files are dropped.
   */
  public interface Listener {
    void filesDropped(List<File> files);
  }

}

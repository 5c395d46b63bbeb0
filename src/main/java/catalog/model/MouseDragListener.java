/*
 * Turns a press, drag and release over a table into a range update. mousePressed records the view
 * row under the pointer. mouseReleased, when multi-select is supported and the table is enabled,
 * calls invert on column 0 of every model row from the press row to the release row inclusive,
 * then fires one change. Drag and move events do nothing, and a release on the press row changes
 * nothing.
 */
package catalog.model;

import beans.tf.TableFramework;
import beans.tf.TableSorter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;

public class MouseDragListener extends MouseAdapter implements MouseMotionListener { 
  Set<Integer> alreadyHandled = new HashSet<Integer>();

  /**
   * -1 means no press over a row is pending; rowAtPoint also gives -1 for a press outside any row.
   */
  int startDragRow = -1;
  TableFramework tf;

  public MouseDragListener(TableFramework tf) {
    this.tf = tf;
  }
  
  public void mousePressed1(MouseEvent e) {    
    alreadyHandled.clear();
    startDragRow = tf.getJTable().rowAtPoint(e.getPoint());
  }

  public void mousePressed(MouseEvent e) {    
    startDragRow = tf.getJTable().rowAtPoint(e.getPoint());
  }

  public void mouseDragged(MouseEvent e) {
  }
  
  public void mouseMoved(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
    if (startDragRow == -1) return;

    if (!tf.supportsMultiSelect()) return;

    if (!tf.isEnabled()) return;

    JTable t = tf.getJTable();
    TableSorter ts = tf.getSorter();

    int endDragRow = t.rowAtPoint(e.getPoint());

    // Adjust the endDragRow if the mouse has been dragged beyond the JTable
    if (e.getPoint().getY() < 0.0) {
      // Releasing above the table counts as the first row and releasing below it as the last, so
      // an overshoot still covers every row passed.
      endDragRow = 0;
    } else if (e.getPoint().getY() > t.getHeight()) {
      endDragRow = t.getRowCount() - 1;
    }
    
    if (endDragRow != startDragRow) {
      // E.g. start 5 and end 2 give increment -1, and i runs from 0 to 3, visiting view rows 5, 4,
      // 3 and 2.
      int increment = (int) Math.signum(endDragRow - startDragRow);
      for (int i = 0; i <= Math.abs(endDragRow - startDragRow); i++) {
        int viewRow = startDragRow + (increment * i);
        // Rows are walked in sorted view order, so each is mapped back to its model index; a -1
        // result is skipped.
        int modelRow = ts.modelIndex(viewRow);
        if (modelRow != -1) {
          tf.invert(modelRow, 0);
        }
      }
      tf.fireChanged();
    }

    startDragRow = -1;
  }
}

/*
 * Sorts a table model like its superclass, except that sort requests for any column index below
 * selectColumnCount are dropped before reaching the superclass; with a count of 0, every column
 * sorts.
 */
package catalog.model;

import beans.tf.TableModel;
import beans.tf.TableSorter;

import java.awt.event.MouseListener;

import javax.swing.table.JTableHeader;

public class MultiSelectTableSorter extends TableSorter {

  private MouseListener shadedMouseListener;
  
  /**
   * Number of leading columns that take no sort status from setSortingStatus.
   */
  protected int selectColumnCount = 0;

  public MultiSelectTableSorter(TableModel tableModel, int selectColumnCount) {
    super(tableModel);
    this.selectColumnCount = selectColumnCount;
  }

  public void setSortingStatus(int column, int status) {
    // The leading selection columns are not sortable
    if (column >= selectColumnCount) {
      super.setSortingStatus(column, status);
    }
  }

  public void setTableHeader(JTableHeader tableHeader) {
    super.setTableHeader(tableHeader);
  }
}

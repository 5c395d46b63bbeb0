/*
 * Lets cells be merged across rows and columns by asking the model's CellSpan attribute for each
 * cell's span. getCellRect grows the owning cell of a merged block to cover the whole block, and
 * rowAtPoint and columnAtPoint send any point in a hidden cell to that owning cell.
 * MultiSpanCellTableUI then paints one rectangle per merged block. Both row geometry and hit
 * testing assume every row is rowHeight plus rowMargin tall.
 */
package beans.table2;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class MultiSpanCellTable extends JTable {
   /**
    * True while a row-selection change is still in progress; valueChanged uses it to drop the
    * single non-adjusting event that ends such a sequence.
    */
   private boolean rowSelectionAdjusting;

   public MultiSpanCellTable(TableModel tb) {
      super(tb);
      setUI(new MultiSpanCellTableUI());
      // getCellRect sums column widths in column-model order, so header reordering stays off and
      // view order keeps matching the span data.
      getTableHeader().setReorderingAllowed(false);
      setCellSelectionEnabled(true);
      setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
   }

   /**
    * 출력될 크기 계산
    * 병합한 셀 출력 처리
    */
   @Override
public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
      Rectangle sRect = super.getCellRect(row, column, includeSpacing);
      // Indices outside the table skip span handling and return the plain JTable rectangle.
      if ((row < 0) || (column < 0) ||
            (getRowCount() <= row) || (getColumnCount() <= column)) {
         return sRect;
      }

      // 병합한 셀의 크기를 계산
      CellSpan cellAtt = (CellSpan) ((AttributiveCellTableModel) getModel()).getCellAttribute();
      // For a hidden cell, getSpan gives the offsets to the owning cell. The original coordinates
      // are kept so that both offsets are read at the same cell; after row has moved, a second
      // read would look at a different cell.
      if (!cellAtt.isVisible(row, column)) {
         int spanRow = row;
         int spanColumn = column;
         row += cellAtt.getSpan(spanRow, spanColumn)[0];
         column += cellAtt.getSpan(spanRow, spanColumn)[1];
      }

      // 병합 대상 셀이 되는(숨겨진) 부모 셀인 경우는 셀 크기를 확장
      int[] n = cellAtt.getSpan(row, column);

      int index = 0;
      Rectangle cellFrame = new Rectangle();
      int aCellHeight = rowHeight + rowMargin;
      // Worked example: rowHeight 16 and rowMargin 1 give 17, so row 3 starts at y = 51 and a
      // 2-row span is 34 high.
      cellFrame.y = row * aCellHeight;
      cellFrame.height = n[0] * aCellHeight;

      // Note: cellFrame.x's value is totally dependent on the values  of x and width of the cellFrames on the left. 
      Enumeration enumeration = getColumnModel().getColumns();
      // Adds up the widths to the left of the owning column and stops with the enumeration placed
      // just after it, so the loop below carries on with the following columns.
      for (; enumeration.hasMoreElements();) {
         TableColumn aColumn = (TableColumn) enumeration.nextElement();
         // in getWidth() is included columnMargin
         cellFrame.width = aColumn.getWidth();
         if (index == column)
            break;
         cellFrame.x += cellFrame.width;
         index++;
      }

      // 병합된 셀의 너비 계산
      for (int i = 0; i < n[1] - 1; i++) {
         TableColumn aColumn = (TableColumn) enumeration.nextElement();
         // in getWidth() is included columnMargin
         cellFrame.width += aColumn.getWidth();
      }

      if (!includeSpacing) {
         Dimension spacing = getIntercellSpacing();
         // Takes half the intercell spacing off each side, matching how JTable insets a cell when
         // spacing is left out.
         cellFrame.setBounds(cellFrame.x + spacing.width / 2,
               cellFrame.y + spacing.height / 2,
               cellFrame.width - spacing.width, cellFrame.height
                     - spacing.height);
      }
      return cellFrame;
   }

 
   
   /**
    * Returns {row, column}. Row comes from dividing y by the uniform row height, and a hidden cell
    * is mapped to its owning cell. A y outside the rows gives {-1, -1}.
    */
   private int[] rowColumnAtPoint(Point point) {
       int[] retValue = new int[]{-1, -1};
       int row = (point.y / (rowHeight + rowMargin));
       if ( row >= 0 && getRowCount() > row) {
       int column = getColumnModel().getColumnIndexAtX(point.x);
       CellSpan cellAtt = (CellSpan) ((AttributiveCellTableModel) getModel()).getCellAttribute();
       if( cellAtt.isVisible(row, column) ) {
          retValue[1] = column;
           retValue[0] = row;
          return retValue;
       } else {
          int columnSp = column + cellAtt.getSpan(row, column)[1];
          retValue[1] = columnSp;
          int rowSp = row + cellAtt.getSpan(row, column)[0];
           retValue[0] = rowSp;
          return retValue;
       }
       }
       else return retValue;
   }

   @Override
public int rowAtPoint(Point point) {
       // Resolves the whole point through spans, so a click anywhere in a merged block selects its
       // owning row.
       return rowColumnAtPoint(point)[0];
   }
    
   @Override
public int columnAtPoint(Point point) {
       return rowColumnAtPoint(point)[1];
   }
   
   // 선택 모델에 의한 화면갱신할 셀의 영역을 갱신, 병합된 셀의 체크
   @Override 
public void columnSelectionChanged(ListSelectionEvent e) {
       // Spans cross column boundaries, so the whole table is repainted instead of one column
       // strip.
       repaint(); 
   } 

    @Override 
public void valueChanged(ListSelectionEvent e) {
      boolean isAdjusting = e.getValueIsAdjusting();
      // The non-adjusting event that ends an adjusting sequence only resets the flag and does not
      // repaint.
      if (rowSelectionAdjusting && !isAdjusting) {
          rowSelectionAdjusting = false;
          return;
      }
      rowSelectionAdjusting = isAdjusting;
      
      if (getRowCount() <= 0 || getColumnCount() <= 0)
          return;
      int firstIndex = e.getFirstIndex();
      int lastIndex = e.getLastIndex();
      // Both indices -1 carries no range, so everything is repainted.
      if( (firstIndex == -1) && (lastIndex == -1) ) {
         repaint(); 
         return;
      }
      // getCellRect already grows merged cells, so the dirty region covers whole blocks in the
      // selected column.
      Rectangle dirtyRegion = getCellRect(firstIndex, getSelectedColumn(), false);
      if( firstIndex != lastIndex ) {
         dirtyRegion.add(getCellRect(lastIndex, getSelectedColumn(), false));
      }
      // firstIndx, lasttIndex 사이의 삭제된 행의 전체를 포함하도록 수정해야 함. 
      repaint(dirtyRegion.x, dirtyRegion.y, 
            dirtyRegion.width, dirtyRegion.height);
    } 


    /**
     * Clamps value into [min, max]; for example limit(0, 7, 5) gives 5.
     */
    private int limit(int min, int value, int max) {
        return Math.min(max, Math.max(min, value));
    }
}

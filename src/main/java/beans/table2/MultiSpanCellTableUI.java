/*
 * Paints a MultiSpanCellTable row by row. Each cell is drawn with the rectangle returned by
 * table.getCellRect, so a merged block is drawn as one area owned by its top-left cell. paint and
 * paint16 pick the rows that touch the clip and call paintRow. paintRow goes along the columns and
 * hands each cell to paintCell, which draws grid lines or per-cell borders and then either places
 * the active editor or stamps the renderer. Drawing borders requires the table to be an XTable.
 */
package beans.table2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

public class MultiSpanCellTableUI extends BasicTableUI {
    @Override
	public void paint(Graphics g, JComponent c) {

        // The caller's clip is kept so it can be restored after painting.
        Rectangle clipBounds = g.getClipBounds();
        Rectangle clip = new Rectangle(clipBounds);   
        int cw = table.getColumnModel().getTotalColumnWidth();            
        // The clip is narrowed to the total column width so nothing is painted to the right of the
        // last column.
        clip.width = Math.min(clip.width, cw);
        g.setClip(clip);
        
        // rowAtPoint resolves spans, so if the clip top falls inside a merged block, painting
        // starts at that block's owning row and the whole block gets drawn.
        int firstIndex = table.rowAtPoint(new Point(0, clip.y));
        // Every row down to the last one is visited; the intersects test below skips rows outside
        // the clip.
        int lastIndex = table.getRowCount() - 1;
        // A full-width strip one uniform row high; it moves down one row height per iteration and
        // decides whether a row is painted.
        Rectangle dirtyRegion = new Rectangle(0, 0, cw, table.getRowHeight() + table.getRowMargin());
        dirtyRegion.y = firstIndex * dirtyRegion.height;        
        for (int row = firstIndex; row <= lastIndex; row++) {
            if (dirtyRegion.intersects(clip)) {
                paintRow(g, row);
            }
            dirtyRegion.y += dirtyRegion.height;
        }   
        
        g.setClip(clipBounds);
    }

    /**
     * A second painter that also works out the last row from the clip's lower-right corner instead
     * of running to the end. It returns early for an empty table or when the clip misses the
     * table.
     */
    public void paint16(Graphics g, JComponent c) {
        Rectangle clipBounds = g.getClipBounds();
        Rectangle clip = new Rectangle(clipBounds);         
        Rectangle bounds = table.getBounds();
        bounds.y = 0;
        bounds.x = 0;
        if (table.getRowCount() <= 0 || table.getColumnCount() <= 0
            // this check prevents us from painting the entire table
            // when the clip region is an empty rectangle.
            ||  !bounds.intersects(clip)) {
            return;
        }         

        int cw = table.getColumnModel().getTotalColumnWidth();            
        clip.width = Math.min(clip.width, cw);
        g.setClip(clip);
        
        boolean ltr = table.getComponentOrientation().isLeftToRight();
        Point upperLeft = clip.getLocation();
        if (!ltr) {
            // If the table component's orientation is right-to-left,
            // the upper left point (minimum x, minimum y) of clip is 
            // actually the upper right point of the first cell.  So, here
            // we adjust the x coordinate to be the upper left corner. This
            // cosmetic change is needed to ensure that the clipRect falls
            // within the Table DrawingArea.            
            upperLeft.x++;
        }
        
        // The very height of the table may be shorter than 
        // the clip region.        
        Point lowerRight = new Point(clip.x + clip.width  - ((ltr) ? 1 : 0), 
                                     clip.y + clip.height);
        int rMin = table.rowAtPoint(upperLeft);
        int rMax = table.rowAtPoint(lowerRight);
        // -1 means the corner lies outside the rows, so the range falls back to the first or last
        // row.
        if (rMin == -1) {
            rMin = 0;
        }        
        if (rMax == -1) {
            rMax = table.getRowCount() - 1;
        }
        
        int firstIndex = rMin;
        int lastIndex = rMax;

        Rectangle dirtyRegion = new Rectangle(0, 0, cw, table.getRowHeight() + table.getRowMargin());
        dirtyRegion.y = firstIndex * dirtyRegion.height;        
        for (int row = firstIndex; row <= lastIndex; row++) {
            if (dirtyRegion.intersects(clip)) {
                paintRow(g, row);
            }
            dirtyRegion.y += dirtyRegion.height;
        }
        
        g.setClip(clipBounds);
    }

    /**
     * For each column, the owning cell of a hidden position is painted using the span-grown
     * rectangle from getCellRect. So a merged block may be painted once for every column it covers
     * in this row.
     */
    private void paintRow(Graphics g, int row) {        
        Rectangle clipBounds = g.getClipBounds();
        boolean shouldPaint = false;
        CellSpan cellAtt = (CellSpan)((AttributiveCellTableModel)table.getModel()).getCellAttribute();
        int numColumns = table.getColumnCount();
        for (int column = 0; column < numColumns; column++) {
            Rectangle cellRect = table.getCellRect(row, column, true);                        
            int cellRow;
            int cellColumn;
            if (cellAtt.isVisible(row, column)) {
                cellRow = row;
                cellColumn = column;
            } else {
                // hidden cell: paint the cell that spans over it
                cellRow = row + cellAtt.getSpan(row, column)[0];
                cellColumn = column + cellAtt.getSpan(row, column)[1];
            }
            // Columns run left to right, so the first cell past the clip after a painted one ends
            // the row.
            if (cellRect.intersects(clipBounds)) {
                shouldPaint = true;
                paintCell(g, cellRect, cellRow, cellColumn);
            } else if (shouldPaint) {
                break;  // once we're done, we can quit!
            }    
        }
    }

    /**
     * The border and grid lines are drawn one pixel up and left, so each line falls on the edge
     * shared with the neighbour cell.
     */
    private void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        int spacingHeight = table.getRowMargin();
        int spacingWidth = table.getColumnModel().getColumnMargin();

        // Full grid lines are drawn only when both directions are on. Otherwise the per-cell
        // borders stored on the XTable are used, and each side with a positive width gets a black
        // line.
        if(table.getShowHorizontalLines() && table.getShowVerticalLines()) {
           g.setColor(table.getGridColor());
           g.drawRect(cellRect.x-1,cellRect.y-1,cellRect.width, cellRect.height);
        }
        else{
           int x1 = cellRect.x-1;
           int y1 = cellRect.y-1;
           Border cellBorder = ((XTable) table).getCellBorder(row, column);
           
           if (cellBorder != null) {
              g.setColor(Color.BLACK);
              if (cellBorder.left > 0) {
                 g.drawLine(x1, y1, x1, y1 + cellRect.height);
              }
              if (cellBorder.top > 0) {
                      g.drawLine(x1, y1, x1 + cellRect.width, y1);
              }
              if (cellBorder.right > 0) {
                 g.drawLine(x1 + cellRect.width, y1, x1 + cellRect.width, y1 + cellRect.height);
              }
              if (cellBorder.bottom > 0) {
                 g.drawLine(x1, y1 + cellRect.height, x1 + cellRect.width, y1 + cellRect.height);
              }
           }
        }  
        
        g.setColor(g.getColor());
        // The content rectangle is inset by half of each margin, like getCellRect with spacing
        // left out.
        cellRect.setBounds(cellRect.x + spacingWidth / 2, cellRect.y + spacingHeight / 2,
              cellRect.width - spacingWidth, cellRect.height - spacingHeight);
        
        // The cell being edited shows the live editor component, which is moved over the cell
        // rectangle instead of painting a renderer.
        if(table.isEditing() && table.getEditingRow() == row &&
                table.getEditingColumn() == column) {
            Component component = table.getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        } else {
            TableCellRenderer renderer = table.getCellRenderer(row, column);
            Component component = table.prepareRenderer(renderer, row, column);
            // The renderer is parented to rendererPane before it is stamped at the cell rectangle
            // and validated.
            if(component.getParent() == null) rendererPane.add(component);
            rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y, 
              cellRect.width, cellRect.height, true);
        }
    }

}

package common.swing.component.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Checks and unchecks rows in the multi-select column: a press there inverts the row, and dragging
 * from it gives every row passed over the same state as the first one.
 */
public class MultiSelectDragMouseListener<R> extends MouseAdapter {
    private final MyTable<R> table;
    private boolean dragSelectionDisabled;
    /**
     * Set by a press in the multi-select column; other presses leave drags alone.
     */
    private boolean dragging;
    private boolean selecting;
    private int lastRow = -1;

    public MultiSelectDragMouseListener(MyTable<R> table) {
        this.table = table;
    }

    public void setDragSelectionDisabled(boolean dragSelectionDisabled) {
        this.dragSelectionDisabled = dragSelectionDisabled;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragging = false;
        if (!SwingUtilities.isLeftMouseButton(e) || !table.isMultiSelectEnabled()) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        if (row == -1 || table.columnAtPoint(e.getPoint()) != 0) {
            return;
        }
        R item = table.getRow(row);
        table.getMultiSelectionModel().invert(item);
        selecting = table.getMultiSelectionModel().isSelected(item);
        lastRow = row;
        dragging = true;
        table.repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!dragging || dragSelectionDisabled) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        if (row == -1 || row == lastRow) {
            return;
        }
        // Rows skipped by a fast drag are set too.
        int step = row > lastRow ? 1 : -1;
        for (int i = lastRow + step; i != row + step; i += step) {
            R item = table.getRow(i);
            if (table.getMultiSelectionModel().isSelected(item) != selecting) {
                table.getMultiSelectionModel().invert(item);
            }
        }
        lastRow = row;
        table.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragging = false;
    }
}

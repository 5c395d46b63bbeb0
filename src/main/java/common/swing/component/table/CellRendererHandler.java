package common.swing.component.table;

import java.awt.Component;

/**
 * Last chance to adjust a prepared cell renderer component, e.g. its font or colours.
 *
 * @param <R> row type
 */
@FunctionalInterface
public interface CellRendererHandler<R> {
    /**
     * @param rowIndex view row
     * @param column table model column (the multi-select column included)
     * @param multiSelected whether the row is checked in the multi-select column
     */
    void handleCellRendererComponent(Component component, R row, int rowIndex, int column, boolean multiSelected);
}

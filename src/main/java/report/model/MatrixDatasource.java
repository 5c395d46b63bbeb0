package report.model;

import java.util.Collection;

/**
 * Datasource that holds matrix data organized in groups, rows and columns
 */
public abstract class MatrixDatasource extends BasicDatasource {

    /**
     * Resets iterators
     */
    public abstract void reset();

    /**
     * Switch to the next group in data
     *
     * @return true if group found
     */
    public abstract boolean nextGroup();

    /**
     * Switch to the next column in current group
     *
     * @return true if next column exists
     */
    public abstract boolean nextColumn();

    /**
     * Switch to the next row in current group
     *
     * @return true if next row exists
     */
    public abstract boolean nextRow();

    /**
     * Restarts column iteration in the current group so each row can walk the columns again.
     */
    public abstract void beforeFirstColumn();

    /**
     * Get current column
     *
     * @return current column
     */
    public abstract Object getCurrentColumn();

    /**
     * Get current row
     *
     * @return current row
     */
    public abstract Object getCurrentRow();

    /**
     * Get columns list
     *
     * @return columns collection
     */
    public abstract Collection<? extends Object> getColumns();

    /**
     * Get rows list
     *
     * @return rows collection
     */
    public abstract Collection<? extends Object> getRows();


    /**
     * Get data cell
     *
     * @param index value index in vector
     * @return cell value
     */
    public abstract Object getCellValue(int index);

    public abstract Object getCellValue(String fields);

    public abstract Object getColumn(int index);

    public abstract Object getRow(int index);

    public abstract Object getColumn(String field);

    public abstract Object getRow(String field);

    /**
     * Both arguments are ignored; returns the first cell value if it is an Integer, else 0.
     */
    public int getInt(Object o1, Object o2) {
        Object value = getCellValue(0);
        return value instanceof Integer ? (Integer) value : 0;
    }

}

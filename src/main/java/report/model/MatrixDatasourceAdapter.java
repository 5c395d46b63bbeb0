/*
 * Steps through matrix data one group at a time. Each group has its own list of rows and list of
 * columns, looked up by the current group in the rows and columns maps. nextGroup must succeed
 * before nextRow, nextColumn or beforeFirstColumn, because it sets up the row and column
 * iterators. Row and column getters read from the current row or column vector. The single-list
 * setters store their list under Vector.ZERO.
 */
package report.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.collections.MapVector;
import util.collections.Vector;

public abstract class MatrixDatasourceAdapter extends MatrixDatasource {
    protected List<MapVector> groups;
    /**
     * Row lists keyed by group vector; columns are stored the same way.
     */
    protected Map<Vector, List<MapVector>> rows;
    protected Map<Vector, List<MapVector>> columns;

    protected MapVector currentGroup;
    protected MapVector currentRow;
    protected MapVector currentColumn;

    private Iterator<MapVector> groupIterator;
    private Iterator<MapVector> rowIterator;
    private Iterator<MapVector> columnIterator;

    public MatrixDatasourceAdapter(Map<Vector, List<MapVector>> columns, Map<Vector, List<MapVector>> rows, List<MapVector> groups) {
        this.columns = columns;
        this.rows = rows;
        this.groups = groups;
    }

    public MatrixDatasourceAdapter() {
    }

    /**
     * Clears only the group position; the next nextGroup call starts from the first group again,
     * while the current row and column stay set.
     */
    @Override
    public void reset() {
        groupIterator = null;
        currentGroup = null;
    }

    @Override
    public boolean nextGroup() {
        if (groupIterator == null) {
            // Without groups, a single MapVector.ZERO group is used.
            if (groups == null) {
                groups = new ArrayList<MapVector>();
                groups.add(MapVector.ZERO);
            }
            groupIterator = groups.iterator();
        }
        boolean hasNext = groupIterator.hasNext();
        if (hasNext) {
            currentGroup = groupIterator.next();

            // Looks up the new group's row and column lists to start fresh iterators over them.
            List rowList = rows.get(currentGroup);
            List columnList = columns.get(currentGroup);

            if (rowList != null && columnList != null) {
                this.rowIterator = rowList.iterator();
                this.columnIterator = columnList.iterator();
            } else {
                // A group missing rows or columns reports false, but the group iterator has
                // already passed it, so a further call tries the next group.
                hasNext = false;
            }
        }
        return hasNext;
    }

    @Override
    public boolean nextColumn() {
        // Throws if called before a successful nextGroup, since columnIterator is still null.
        boolean hasNext = columnIterator.hasNext();
        if (hasNext) {
            currentColumn = columnIterator.next();
        }
        return hasNext;
    }

    @Override
    public boolean nextRow() {
        boolean hasNext = rowIterator.hasNext();
        if (hasNext) {
            currentRow = rowIterator.next();
        }
        return hasNext;
    }

    @Override
    public void beforeFirstColumn() {
        // Restarts the current group's columns, for example to walk all columns again for each
        // row.
        columnIterator = columns.get(currentGroup).iterator();
    }

    @Override
    public MapVector getCurrentColumn() {
        return currentColumn;
    }

    @Override
    public MapVector getCurrentRow() {
        return currentRow;
    }

    @Override
    public Collection<MapVector> getColumns() {
        return columns.get(currentGroup);
    }

    @Override
    public Collection<MapVector> getRows() {
        return rows.get(currentGroup);
    }

    public void setGroups(List<MapVector> groups) {
        this.groups = groups;
    }

    /**
     * Replaces any grouped rows with one list keyed by Vector.ZERO.
     */
    public void setRows(List<MapVector> list) {
        this.rows = new HashMap<Vector, List<MapVector>>();
        rows.put(Vector.ZERO, list);
    }

    public void setColumns(List<MapVector> list) {
        this.columns = new HashMap<Vector, List<MapVector>>();
        columns.put(Vector.ZERO, list);
    }

    /**
     * Indexes into the current column vector, so nextColumn must have succeeded first.
     */
    @Override
    public Object getColumn(int i) {
        return getCurrentColumn().get(i);
    }

    @Override
    public Object getRow(int i) {
        return getCurrentRow().get(i);
    }

    @Override
    public Object getColumn(String s) {
        return getCurrentColumn().get(s);
    }

    @Override
    public Object getRow(String s) {
        return getCurrentRow().get(s);
    }
}

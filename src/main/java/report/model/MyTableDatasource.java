/*
 * Exposes the rows of a MyTable as a report datasource. The rows are captured once, in the
 * constructor. Iterating yields one RowDatasource per captured row, and that RowDatasource reads
 * cells by column name, either from a Row or through the table's column value adapter. Apart from
 * getCount, the outer datasource's own lookups return null or false.
 */
package report.model;

import com.google.common.collect.ImmutableList;

import common.base.util.StringUtils;
import common.db.schema.ObjectSchema;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyTableDatasource<R> extends Datasource {
    private List<R> rows;
    private ColumnValueAdapter<R> columnValueAdapter;
    private Map<String, String> columnNameMapper;

    public static <R> MyTableDatasource<R> of(MyTable<R> table) {
        return new MyTableDatasource<>(table);
    }

    public MyTableDatasource(MyTable<R> table) {
        // Uses the multi-selected rows if there are any, otherwise the sorted rows, and falls back
        // to the unsorted rows when there are no sorted rows. ImmutableList.copyOf makes a
        // separate list and throws NullPointerException on a null element.
        rows = ImmutableList.copyOf(table.getMultiSelectedCount() > 0 ? table.getMultiSelected() : table.getSortedRows() == null ? table.getRows() : table.getSortedRows());
        columnValueAdapter = table.getColumnValueAdapter();
    }

    private String normalize(String s) {
        if (s == null)
            return "";
        return StringUtils.capitalizeFully(s).replace(" ", "").replace("-","");
    }

    /**
     * Once a mapper is set, every requested column name is translated through it, so a name
     * missing from the map is looked up as null. Returns this for chaining.
     */
    public MyTableDatasource<R> setColumnNameMapper(Map<String, String> columnNameMapper) {
        this.columnNameMapper = columnNameMapper;
        return this;
    }

    public class RowDatasource<T> extends Datasource {
        private final T row;

        public RowDatasource(T row) {
            this.row = row;
        }

        @Override
        public ObjectSchema getObjectSchema() {
            return null;
        }

        /**
         * Reads the enclosing instance's mapper and adapter. For a Row it tries the visible value
         * first and, when that is null, the invisible value of the same name. Any other row type
         * goes through columnValueAdapter.
         */
        @Override
        public Object getValue(String columnName) {
            String name;
            if (columnNameMapper == null) {
                name = columnName;
            } else {
                name = columnNameMapper.get(columnName);
            }
            if (row instanceof Row) {
                Row r = (Row)row;
                Object o = r.getValue(name);
                if (o == null) {
                    o = r.getInvisibleValue(name);
                }
                return o;
            } else {
                return columnValueAdapter.getValue((R) row, name);
            }
        }

        @Override
        public Datasource getDatasource(String s) {
            return null;
        }

        @Override
        public boolean hasSub(String s) {
            return false;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Iterator<Datasource> iterator() {
            return null;
        }
    }
    @Override
    public Iterator<Datasource> iterator() {
        // An index cursor over the captured list. Each next() wraps the row in a new
        // RowDatasource, and remove() does nothing.
        return new Iterator<Datasource>() {
            private int currentRow = 0;

            @Override
            public boolean hasNext() {
                return currentRow < rows.size();
            }

            @Override
            public Datasource next() {
                return new RowDatasource<>(rows.get(currentRow++));
            }

            @Override
            public void remove() {

            }
        };
    }

    @Override
    public ObjectSchema getObjectSchema() {
        return null;
    }

    @Override
    public Object getValue(String s) {
        return null;
    }

    @Override
    public Datasource getDatasource(String s) {
        return null;
    }

    @Override
    public boolean hasSub(String s) {
        return false;
    }

    @Override
    public int getCount() {
        return rows.size();
    }


}

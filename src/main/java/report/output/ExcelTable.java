/*
 * Describes a table to be written to an Excel sheet: ordered columns (name, type, title),
 * per-column widths and alignments keyed by column index, the rows, extra header rows, and page
 * options such as orientation, fit-to-width and page headers. A table is filled either from an SQL
 * result, where each row becomes an SqlRow, or by copying the columns, widths, alignments and rows
 * of an on-screen MyTable. Columns must be declared before widths or alignments are set by name,
 * and before SQL rows are read, because both look columns up in the same Columns list.
 */
package report.output;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import common.base.Money;
import common.base.util.Option;
import common.date.Date;
import common.date.OptDate;
import common.db.SqlSelect;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.Columns;
import common.swing.component.table.model.HorizontalAlignment;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import util.excel.style.Align;

public class ExcelTable<R> implements Iterable<R> {

    private List<List<Cell>> headerRows = Collections.emptyList();
    private Columns columns = new Columns();
    /**
     * Only columns with an explicit width have an entry; the rest count as STD_WIDTH_IN_PX in the
     * total width.
     */
    private Map<Integer, Integer> widths = Maps.newHashMap();
    private Class<?> columnLabelProvider;
    private ColumnValueAdapter<R> columnValueAdapter;
    /**
     * Defaults to two decimal places unless it is set or copied from a MyTable.
     */
    private int decimalPrecision = 2;
    private Map<Integer, Align> aligns = Maps.newHashMap();
    private Iterable<R> rows = Collections.emptyList();

    public static <R> ExcelTable<R> create() {
        return new ExcelTable<>();
    }

    /**
     * Every select column becomes a String column titled by its alias, so each gets left
     * alignment; the rows are then read and served through the SqlRow value adapter.
     */
    public static ExcelTable<SqlRow> from(SqlSelect select) throws SQLException {
        ExcelTable<SqlRow> table = create();
        table.valueAdapter(SqlRow.valueAdapter);

        for (String column : select.getColumns())
            table.column(column, String.class, select.getAlias(column));

        return table.addRows(select);
    }

    /**
     * Replaces any rows set earlier; R must be SqlRow, since the rows are cast without a check.
     */
    public ExcelTable<R> addRows(SqlSelect select) throws SQLException {
        setRows((Iterable<R>)getSqlRows(select));
        return this;
    }

    public ExcelTable<R> addRows(SqlSelect select, Comparator<R> comparator) throws SQLException {
        List<SqlRow> rows = getSqlRows(select);
        // Ordering.sortedCopy leaves the read list untouched and keeps rows that compare equal in
        // their read order.
        Iterable<R> orderedRows = Ordering.from(comparator).sortedCopy((Iterable<R>)rows);
        setRows(orderedRows);
        return this;
    }

    private List<SqlRow> getSqlRows(SqlSelect select) throws SQLException {
        List<SqlRow> rows = Lists.newArrayList();

        // Reads the cursor to its end and gives each row a 1-based running number under the
        // $number key, e.g. the third row gets 3.
        int number = 1;
        while (select.next()) {
            SqlRow row = SqlRow.from(select, columns);
            row.setValue("$number", number++);
            rows.add(row);
        }

        return rows;
    }

    public static <R> ExcelTable<R> from(MyTable<R> srcTable) {
        ExcelTable<R> table = create();

        Set<String> extendableColumns = Sets.newHashSet();

        // Starting at getMultiSelectColumnCount skips the leading multi-select columns, so only
        // data columns are copied.
        for (int modelColumn = srcTable.getMultiSelectColumnCount(); modelColumn < srcTable.getColumnCount(); modelColumn++) {

            TableColumn tableColumn = srcTable.getColumnModel().getColumn(modelColumn);
            TableModel model = srcTable.getModel();
            int columnIndex = tableColumn.getModelIndex();
            String columnName = srcTable.nameByViewIndex(columnIndex);

            // A column counts as extendable only when its minimum, preferred and maximum widths
            // all differ, e.g. 20, 100 and 500; a column whose preferred width equals its minimum
            // stays fixed.
            if (tableColumn.getMaxWidth() != tableColumn.getMinWidth() &&
                    tableColumn.getMinWidth() != tableColumn.getPreferredWidth() &&
                    tableColumn.getMaxWidth() != tableColumn.getPreferredWidth())
                extendableColumns.add(columnName);

            table.column(columnName, model.getColumnClass(modelColumn), model.getColumnName(columnIndex));
            table.setWidth(columnName, tableColumn.getWidth());
            table.align(columnName, convertAlign(srcTable.getHorizontalAlignment(columnIndex)));
        }

        table.setExtendableColumns(extendableColumns);
        table.setRows(srcTable.isMultiSelectEnabled() ? srcTable.getMultiselectedOrAll() : srcTable.getRows());
        table.valueAdapter(srcTable.getColumnValueAdapter());
        table.setDecimalPrecision(srcTable.getDecimalPrecision());

        return table;
    }

    private static Optional<Align> convertAlign(HorizontalAlignment align) {
        // A missing alignment stays empty, so the column keeps the type-based default set in
        // column(); Center and Right map across, and every other value becomes LEFT.
        if (align == null)
            return Optional.empty();

        Align convertedAlign = Align.LEFT;
        switch (align) {
            case Center: convertedAlign = Align.CENTER; break;
            case Right: convertedAlign = Align.RIGHT; break;
        }
        return Optional.of(convertedAlign);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return this.columns.get(columnIndex).type;
    }

    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Название для колонки
     * @param columnIndex индекс в таблице
     */
    public String getColumnLabel(int columnIndex) {
        return columns.get(columnIndex).title;
    }

    private int getColumnIndex(String columnName) {
        return columns.getIndex(columnName);
    }

    /**
     * Установить ширину колонки в пикселах
     * @param columnName название колонки
     * @param width ширина в пикселах
     */
    public void setWidth(String columnName, int width) {
        this.widths.put(getColumnIndex(columnName), width);
    }

    public void setColumnLabelProvider(Class<?> provider) {
        this.columnLabelProvider = provider;
    }

    public ExcelTable<R> column(String name, Class type, String title) {
        return column(name, type, title, 0);
    }

    public ExcelTable<R> column(String name, Class type, String title, int width) {
        return column(name, type, title, width, getDefaultHorizontalAlignment(type));
    }

    public ExcelTable<R> column(String name, Class type, String title, int width, Align align) {
        // The index returned by Columns keys both the alignment map and the width map.
        int index = this.columns.add(name, type, title);
        aligns.put(index, align);
        // A width of 0 means no explicit width, so the column falls back to STD_WIDTH_IN_PX in
        // getWidth().
        if (width != 0)
        	widths.put(index, width);
        return this;
    }

    private Align getDefaultHorizontalAlignment(Class type) {
        // Dates are centred and numbers right-aligned; only these boxed classes match, so the
        // primitive int.class falls through to LEFT.
        if (type == Date.class || type == java.util.Date.class || type == OptDate.class)
            return Align.CENTER;
        else if (type == Integer.class || type == Money.class || type == BigDecimal.class)
            return Align.RIGHT;
        else
            return Align.LEFT;
    }

    public ColumnValueAdapter<R> getColumnValueAdapter() {
        return columnValueAdapter;
    }

    public int getDecimalPrecision() {
        return decimalPrecision;
    }

    public Optional<Align> align(int columnIndex) {
        return Optional.ofNullable(aligns.get(columnIndex));
    }

    /**
     * Получить значение колонки в строке
     */
    public Object getColumnValue(R row, int columnIndex) {
        // Rows that implement Row answer by column index; any other row needs the value adapter,
        // which is asked by column name, and without an adapter an IllegalStateException is
        // thrown.
        if (row instanceof Row) {
            return ((Row)row).getValue(columnIndex);
        } else if (columnValueAdapter != null) {
            return columnValueAdapter.getValue(row, getName(columnIndex));

        } else
            throw new IllegalStateException("ColumnValueAdapter must be set before displaying table.");
    }

    public String getName(int columnIndex) {
        return this.columns.getName(columnIndex);
    }

    public Option<Integer> getWidth(int columnIndex) {
        return Option.of(widths.get(columnIndex));
    }

    public int getWidth() {
        int totalWidth = 0;
        // Sums explicit widths and uses STD_WIDTH_IN_PX for the rest, e.g. widths 100, none and 50
        // give 100 + 64 + 50 = 214.
        for (int column = 0; column < getColumnCount(); column++)
        	if (getWidth(column).defined())
        		totalWidth += getWidth(column).value();
        	else
        		totalWidth += STD_WIDTH_IN_PX;
        return totalWidth;
    }

    @Override
    public Iterator<R> iterator() {
        return rows.iterator();
    }

    public List<List<Cell>> getHeaderRows() {
        return headerRows;
    }

    public ExcelTable<R> valueAdapter(ColumnValueAdapter<R> adapter) {
        this.columnValueAdapter = adapter;
        return this;
    }

    public void addHeaderRow(Cell... header) {
        // The initial list is Collections.emptyList(), which rejects add, so it is replaced on the
        // first call; each row is stored as an immutable copy of the given cells.
        if (headerRows.isEmpty())
            headerRows = Lists.newArrayList();
        headerRows.add(ImmutableList.copyOf(header));
    }

    public void align(String column, Align align) {
        align(getColumnIndex(column), align);
    }

    public void align(String columnName, Optional<Align> align) {
        align.ifPresent(a -> align(columnName, a));
    }

    private void align(int column, Align align) {
        aligns.put(column, align);
    }

    public void setRows(Iterable<R> rows) {
        // Copies into an ImmutableList, so later changes to the source do not show, and a null row
        // raises NullPointerException.
        this.rows = ImmutableList.copyOf(rows);
    }

    private boolean fitToWidth;

    /**
     * Fallback width in pixels for columns without an explicit width.
     */
    private static int STD_WIDTH_IN_PX = 64;

    public ExcelTable<R> fitToWidth() {
        this.fitToWidth = true;
        return this;
    }

    public boolean isLandscape() {
        return orientation == Orientation.Landscape;
    }

    public boolean requiredFitToWidth() {
        return fitToWidth;
    }

    private Set<String> extendableColumns = Collections.emptySet();

    private void setExtendableColumns(Collection<String> columns) {
        // Extendable columns are held by name, not by index.
        this.extendableColumns = ImmutableSet.copyOf(columns);
    }

    public void setExtendableColumns(String... columns) {
        setExtendableColumns(ImmutableSet.copyOf(columns));
    }

    public int getExtendableColumnCount() {
        return extendableColumns.size();
    }

    public boolean isExtendableColumn(String extendableColumn) {
        return extendableColumns.contains(extendableColumn);
    }

    public double getExtendableColumnWidth() {
        // Only extendable columns with an explicit width are summed; unlike getWidth() there is no
        // 64-pixel fallback, so an extendable column without a width adds 0.
        double extendableWidth = 0;
        for (int column = 0; column < getColumnCount(); column++)
            if (getWidth(column).defined() && extendableColumns.contains(getName(column)))
            	extendableWidth += getWidth(column).value();
        return extendableWidth;
    }

    public enum Orientation { Portrait, Landscape };

    /**
     * New tables are landscape until setOrientation changes this.
     */
    private Orientation orientation = Orientation.Landscape;

    public ExcelTable<R> setOrientation(Orientation orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * The page header texts stay undefined until their setters are called.
     */
    private Option<String> leftHeader = Option.undef();
    private Option<String> rightHeader = Option.undef();
    private Option<String> centerHeader = Option.undef();

    public Option<String> getLeftHeader() {
        return leftHeader;
    }

    public void setLeftHeader(String header) {
        leftHeader = Option.of(header);
    }

    public Option<String> getRightHeader() {
        return rightHeader;
    }

    public void setRightHeader(String header) {
        rightHeader = Option.of(header);
    }

    public Option<String> getCenterHeader() {
        return centerHeader;
    }

    public void setCenterHeader(String header) {
        centerHeader = Option.of(header);
    }

    public ExcelTable<R> setDecimalPrecision(int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
        return this;
    }

    /**
     * Off by default, so hasHeader() is true until noHeader() is called.
     */
    private boolean noHeader;
    public ExcelTable<R> noHeader() {
        noHeader = true;
        return this;
    }

    public boolean hasHeader() {
        return !noHeader;
    }

    private boolean wrapHeaderCells;
    public ExcelTable<R> wrapHeaderCells() {
        wrapHeaderCells = true;
        return this;
    }

    public boolean shouldWrapHeaderCells() {
        return wrapHeaderCells;
    }
}

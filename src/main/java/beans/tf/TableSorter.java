/*
 * Wraps a table model and serves its rows through a lazily built view-to-model index array,
 * dropped on each sort change and on model events while sorted. The header's mouse listener picks
 * the sort column and direction, the wrapped header renderer draws the matching icon, and the
 * model listener passes the wrapped model's events on in view terms. Only row indexes are mapped.
 */
package beans.tf;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Sorting view of another table model: a click on a column header cycles that column through
 * ascending, descending and unsorted. Rows keep their model order while nothing is sorted.
 */
public class TableSorter extends AbstractTableModel {

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private final TableModel tableModel;
	/**
	 * Looked up by the exact column class of the wrapped model; a class without an entry gets the
	 * fallback comparator from getComparator.
	 */
	private final Map<Class<?>, Comparator> columnComparators = new HashMap<>();
	/**
	 * Kept in a field because each evaluation of a method reference makes a new object, and detach
	 * must remove the same listener it added.
	 */
	private final TableModelListener modelListener = this::modelChanged;
	private final MouseListener headerListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			int viewColumn = tableHeader.getColumnModel().getColumnIndexAtX(e.getX());
			if (viewColumn == -1 || !SwingUtilities.isLeftMouseButton(e))
				return;
			// Header positions are view columns, which may be reordered, while sorting works on
			// model columns. A click on a column other than the sorted one starts it at ASCENDING.
			int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
			int status = column == sortColumn ? sortStatus : NOT_SORTED;
			// ASCENDING -> DESCENDING -> NOT_SORTED -> ASCENDING
			setSortingStatus(column, status == NOT_SORTED ? ASCENDING : status == ASCENDING ? DESCENDING : NOT_SORTED);
		}
	};

	private JTableHeader tableHeader;
	/**
	 * The header's own renderer; it is called first for every header cell and is restored when the
	 * header is replaced or detached.
	 */
	private TableCellRenderer headerRenderer;
	private int sortColumn = -1;
	private int sortStatus = NOT_SORTED;
	/** view row -> model row; null while it has to be rebuilt */
	private Integer[] viewToModel;

	public TableSorter(TableModel tableModel) {
		this.tableModel = tableModel;
		tableModel.addTableModelListener(modelListener);
	}

	/**
	 * Stops listening to the model and the header, so a new sorter can take over the table.
	 */
	public void detach() {
		tableModel.removeTableModelListener(modelListener);
		setTableHeader(null);
	}

	public void setTableHeader(JTableHeader tableHeader) {
		if (this.tableHeader != null) {
			this.tableHeader.removeMouseListener(headerListener);
			this.tableHeader.setDefaultRenderer(headerRenderer);
		}
		this.tableHeader = tableHeader;
		if (tableHeader != null) {
			headerRenderer = tableHeader.getDefaultRenderer();
			tableHeader.addMouseListener(headerListener);
			tableHeader.setDefaultRenderer(this::getHeaderRendererComponent);
		}
	}

	private Component getHeaderRendererComponent(JTable table, Object value, boolean selected, boolean focused,
			int row, int column) {
		Component c = headerRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column);
		// Only label renderers get an icon, and the icon is set or cleared on every call so that a
		// label reused for another column keeps no stale icon.
		if (c instanceof JLabel && table != null) {
			int status = table.convertColumnIndexToModel(column) == sortColumn ? sortStatus : NOT_SORTED;
			((JLabel) c).setHorizontalTextPosition(JLabel.LEFT);
			((JLabel) c).setIcon(status == NOT_SORTED ? null
					: UIManager.getIcon(status == ASCENDING ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
		}
		return c;
	}

	public void setSortingStatus(int column, int status) {
		sortColumn = status == NOT_SORTED ? -1 : column;
		sortStatus = status;
		// Dropping the mapping and firing a full data change makes the table re-read every row in
		// the new order; the header repaint updates the icons.
		viewToModel = null;
		fireTableDataChanged();
		if (tableHeader != null)
			tableHeader.repaint();
	}

	public void setColumnComparator(Class<?> type, Comparator comparator) {
		columnComparators.put(type, comparator);
	}

	private boolean isSorting() {
		return sortStatus != NOT_SORTED;
	}

	public int modelIndex(int viewIndex) {
		if (!isSorting())
			return viewIndex;
		return getViewToModel()[viewIndex];
	}

	/**
	 * Sorts the model row indexes by the sort column's values; Arrays.sort on objects is stable,
	 * so equal values keep model order. Values b, null, a in model rows 0 to 2 give [1, 2, 0]
	 * ascending and [0, 2, 1] descending, because reversed also moves nulls last.
	 */
	private Integer[] getViewToModel() {
		if (viewToModel == null) {
			Integer[] rows = new Integer[tableModel.getRowCount()];
			Arrays.setAll(rows, i -> i);
			Comparator<Object> comparator = getComparator(sortColumn);
			Comparator<Integer> byValue = (a, b) -> compareValues(tableModel.getValueAt(a, sortColumn),
					tableModel.getValueAt(b, sortColumn), comparator);
			Arrays.sort(rows, sortStatus == DESCENDING ? byValue.reversed() : byValue);
			viewToModel = rows;
		}
		return viewToModel;
	}

	@SuppressWarnings("unchecked")
	private Comparator<Object> getComparator(int column) {
		Comparator comparator = columnComparators.get(tableModel.getColumnClass(column));
		if (comparator != null)
			return comparator;
		// Uses natural order when a is Comparable and b has a's class; otherwise it compares the
		// toString texts, so Integer 10 against String "9" puts "10" first.
		return (a, b) -> a instanceof Comparable && a.getClass().isInstance(b)
				? ((Comparable<Object>) a).compareTo(b)
				: a.toString().compareTo(b.toString());
	}

	/**
	 * Empty values go first.
	 */
	private static int compareValues(Object a, Object b, Comparator<Object> comparator) {
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		return comparator.compare(a, b);
	}

	private void modelChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			// the columns changed: the sorted column may be gone
			sortColumn = -1;
			sortStatus = NOT_SORTED;
			viewToModel = null;
			fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
		} else if (!isSorting()) {
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		} else if (e.getType() == TableModelEvent.UPDATE && getRowCount() > 0) {
			// re-sort, but report an update so that the table keeps its selection
			viewToModel = null;
			fireTableRowsUpdated(0, getRowCount() - 1);
		} else {
			viewToModel = null;
			fireTableDataChanged();
		}
	}

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelIndex(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		tableModel.setValueAt(value, modelIndex(row), column);
	}
}

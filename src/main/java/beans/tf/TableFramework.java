/*
 * Wraps a JTable subclass with shared list-view behaviour: the constructor installs per-class
 * renderers, a BigDecimal editor, a mouse listener, a key listener and an incremental find action.
 * Mouse and key input lead to edit(), add(), closing the form or per-column search patterns that
 * are passed to the Table for row matching. The first selectColumnCount view columns are tick
 * columns, so view column indices are shifted by that count wherever model columns are meant, as
 * in pattern keys and width mapping. View rows become model rows through the TableSorter when one
 * is set, and through the JTable's own conversion otherwise. The fields table, tableModel and vm
 * are not assigned in this class; subclasses set them before the methods that read them run, and
 * they override hooks such as edit, isSelected, invert, getSelected and storeEditedValue.
 */
package beans.tf;

import beans.FindAction;
import beans.LocaleTable;
import beans.Select;
import beans.table2.renderer.DateCustomRenderer;
import beans.table2.renderer.OldCurrencyRenderer;
import beans.table2.renderer.SelectRenderer;

import common.base.date.Datetime;
import common.db.Conn;
import common.db.schema.ObjectSchema;
import common.swing.component.table.renderer.IntegerRenderer;
import common.swing.util.Swing;

import core.forms.AbstractForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Position;

import util.BigDecimalComparator;
import util.SwingUtils;
import util.swing.CustomRenderer;
import util.swing.CustomTableCellRenderer;
import util.swing.SearchingColumnRenderer;

/**
 * This class defines a standard for table views. The classes
 * provides an editable table that requires the use of table models, view
 * managers and tables. The features it provides are a mouse listener, which
 * opens up dialogs for a line, and a keyboard listener, which search the table
 * for a key the user can define. This class requires a so called Form
 * (represents dialogs), which needs to be a subclass of AbstractForm.
 */
public abstract class TableFramework {
	/**
	 * Created by createJTable in the constructor; every listener, renderer and editor of this
	 * class is attached to it.
	 */
	protected JTable jTable;
	protected Table table;
	/**
	 * Must be a beans.tf.TableModel, because getTableModel casts it to that type.
	 */
	protected AbstractTableModel tableModel;
	/**
	 * Optional; when null, getModelIndex falls back to the JTable's own row conversion.
	 */
	private TableSorter tableSorter;
	/**
	 * Keeps track of the patterns of all columns. This is necessary, that it is
	 * possible to rest between selecting columns.
	 */
	protected Map<Integer, String> patterns = new HashMap<Integer, String>();
	protected ObjectSchema objectSchema;
	/**
	 * Supplies the column list and relative widths used by updateColumnSizes and by the include
	 * and exclude methods.
	 */
	protected TableViewManager vm;

	/**
	 * Number of columns where items can be selected
	 */
	protected int selectColumnCount = 0;

	protected List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	protected AbstractForm frame;
	protected Conn conn;
	/**
	 * Created lazily by getPane; setEnabled only touches it once it exists.
	 */
	private JScrollPane pane;
	/**
	 * Only blocks the double-click path; Enter still calls edit() through the key listener.
	 */
	protected boolean doubleClickLock;
	/**
	 * Checked by the mouse listener only; the key listener does not consult it.
	 */
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public enum SelectionType {
		SELECT, DESELECT
	}

	/**
	 * Searches the selected column for a case-insensitive substring, starting one row after or
	 * before the selection and wrapping around the table.
	 */
	protected void installIncrementalSearch() {
		new FindAction() {

			@Override
			protected boolean changed(JComponent component, String text,
					Position.Bias direction) {

				boolean found = false;
				int nbRows = jTable.getRowCount();

				if (nbRows > 0) {
					int col = jTable.getSelectedColumn();
					int start = jTable.getSelectedRow();

					// Obtination de la ligne et de la colonne selectionnees
					// pour commencer la
					// recherche depuis l'endroit ou se trouve le curseur
					if (direction == Position.Bias.Forward) {
						// With 5 rows and row 3 selected, Forward starts at 4 and visits
						// 4,0,1,2,3; Backward starts at 2 and visits 2,1,0,4,3.
						if (++start >= nbRows)
							start = 0;
					} else
						if (direction == Position.Bias.Backward)
							if (--start < 0) {
								start = nbRows - 1;
							}
					// Si aucune ligne n'est selectionnees : deplacement sur la
					// premiere ligne
					if (col == -1) {
						col = 0;
					}
					// Only reachable when the direction is neither Forward nor Backward and no row
					// is selected; the other cases have already moved start into range.
					if (start == -1) {
						start = 0;
					}

					for (int i = 0; i < nbRows; i++) {
						int row = start
								+ i
								* (direction == Position.Bias.Backward ? -1 : 1);
						if (row >= nbRows) {
							row -= nbRows;
						} else if (row < 0) {
							row += nbRows;
						}
						Object val = jTable.getValueAt(row, col);

						// A null cell is matched as empty text, so it matches only an empty search
						// string.
						if (val == null)
							val = "";
						if (val.toString().toLowerCase()
								.contains(text.toLowerCase())) {
							jTable.setRowSelectionInterval(row, row);
							jTable.scrollRectToVisible(jTable.getCellRect(row,
									col, true));
							found = true;
							break;
						}
					}
				}
				return found;
			}
		}.install(jTable);
	}

	/**
	 * Returning null keeps the ordinary renderers; subclasses return a renderer to take over plain
	 * default cells.
	 */
	protected SearchingColumnRenderer getSearchColumnRenderer() {
		return null;
	}

	/**
	 * Gets the scroll pane that accompanies the table, creating it on the
	 * first call.
	 * 
	 * @return the scroll pane
	 */
	public JScrollPane getPane() {
		if (pane != null) {
			return pane;
		}

		pane = new JScrollPane(jTable);
		Swing.setHeight(pane, 120);
		return pane;
	}

	public void setDoubleClickLock(boolean doubleClickLock) {
		this.doubleClickLock = doubleClickLock;
	}

	/**
	 * Returns a model index, and falls back to view row 0 when rows exist but none is selected, so
	 * -1 means the table is empty.
	 */
	public int getSelectedRow() {
		if (jTable.getRowCount() > 0) {
			return getModelIndex(getJTable().getSelectedRow() != -1 ? jTable
					.getSelectedRow() : 0);
		}
		return -1;
	}

	public boolean supportsMultiSelect() {
		return selectColumnCount > 0;
	}

	public int getSelectColumnCount() {
		return selectColumnCount;
	}

	public boolean isSelected(int rowModelIndex) {
		return isSelected(rowModelIndex, 0);
	}

	/**
	 * Default reports nothing ticked; subclasses with tick columns override this together with
	 * invert.
	 */
	public boolean isSelected(int rowM, int columnM) {
		return false;
	}

	public void invert(int rowM, int columnM) {
	}

	/**
	 * Calls getPane, so hiding the table also creates the scroll pane if it does not exist yet.
	 */
	public void setVisible(boolean b) {
		jTable.setVisible(b);
		getPane().setVisible(b);

	}

	public boolean isVisible() {
		return jTable != null && jTable.isVisible();
	}

	/**
	 * Replaces the scale-2 BigDecimal renderer installed by the constructor with one using the
	 * given scale.
	 */
	protected void setBigDecimalRenderer(int scale) {
		boolean rounding = true;
		if (rounding) {
			jTable.setDefaultRenderer(BigDecimal.class,
					new OldCurrencyRenderer(scale));
		}
		else {
			jTable.setDefaultRenderer(BigDecimal.class,
					new OldCurrencyRenderer(0));
		}
	}

	/**
	 * A special editable table extended from the class <code>JTable</code>.
	 */
	public class SelectableJTable extends LocaleTable {

		/**
		 * True only while super.editingStopped runs, which lets setValueAt tell editor commits
		 * from programmatic writes.
		 */
		protected boolean editingStoppedHandling;

		// values stored while a cell editor stops can be vetoed by storeEditedValue
		@Override
		public void editingStopped(ChangeEvent e) {
			editingStoppedHandling = true;
			super.editingStopped(e);
			editingStoppedHandling = false;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// Editor commits reach the model only if storeEditedValue returns true; the default
			// returns false and drops the value.
			if (editingStoppedHandling) {
				if (storeEditedValue(aValue, row, column)) {
					super.setValueAt(aValue, row, column);
				}
			}else{
			super.setValueAt(aValue, row, column);
			}
		}

		@Override
		protected void configureEnclosingScrollPane() {
			super.configureEnclosingScrollPane();
			Container p = getParent();
			// Forwards right-clicks on the empty viewport area below the rows to the table's own
			// mouse processing, so popup handling also works there.
			if (p instanceof JViewport) {
				((JViewport) p).addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.getButton() == MouseEvent.BUTTON3) {
							processMouseEvent(e);
						}
					}
				});
			}
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			TableCellRenderer renderer;
			SearchingColumnRenderer searchColumnRenderer = getSearchColumnRenderer();
			// The search renderer replaces only plain DefaultTableCellRenderer instances that are
			// not CustomRenderer; whichever renderer is chosen then becomes the base of the custom
			// wrapper, if one is set.
			if (searchColumnRenderer != null
					&& super.getCellRenderer(row, column) instanceof DefaultTableCellRenderer
					&& !(super.getCellRenderer(row, column) instanceof CustomRenderer)) {
				renderer = searchColumnRenderer;
			} else {
				renderer = super.getCellRenderer(row, column);
			}
			if (customCellRenderer != null) {
				customCellRenderer.setBaseRenderer(renderer);
				renderer = customCellRenderer;
			}
			return renderer;
		}

		@Override
		public int[] getSelectedColumns() {
			// Ignores the real selection and reports every view column except column 0; with 4
			// columns the result is {1,2,3}.
			int nChols = getColumnCount() - 1;
			int[] cols = new int[nChols];
			for (int i = 1; i < getColumnCount(); i++) {
				cols[i - 1] = i;
			}
			return cols;
		}

		@Override
		public int[] getSelectedRows() {

			if (supportsMultiSelect()) {
				// The array is sized from getSelected() and filled with the model rows that
				// isSelected reports, so both hooks must agree on the count.
				int[] rows = new int[getSelected().size()];
				int x = 0;
				for (int i = 0; i < getModel().getRowCount(); i++) {
					if (isSelected(i)) {
						rows[x++] = i;
					}
				}
				// When nothing is ticked, the ordinary row selection is returned as a one-element
				// array.
				if (rows.length == 0
						&& jTable.getSelectedRow() != -1) {
					rows = new int[] { super.getSelectedRow() };
				}
				return rows;
			}
			return super.getSelectedRows();
		}

		public String convertValueToText(Object value, int row, int column) {
			if (value != null) {
				String text = value.toString();

				if (text != null) {
					return text;
				}
			}

			return "";
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			String tip = null;
			Point p = e.getPoint();
			int hitColumnIndex = columnAtPoint(p);
			int hitRowIndex = rowAtPoint(p);

			// The renderer's tooltip is only used when the rendered content is wider than its
			// cell; translating the point into cell coordinates lets the renderer component answer
			// for the spot under the mouse.
			if ((hitColumnIndex != -1) && (hitRowIndex != -1)) {
				TableCellRenderer renderer = null;

				renderer = getCellRenderer(hitRowIndex, hitColumnIndex);

				Component component = prepareRenderer(renderer, hitRowIndex,
						hitColumnIndex);

				if (component instanceof JComponent) {
					Rectangle cellRect = getCellRect(hitRowIndex,
							hitColumnIndex, false);
					// A cell wide enough for its content returns no tooltip at all, skipping the
					// fallbacks below.
					if (cellRect.width >= component.getPreferredSize().width) {
						return null;
					}
					p.translate(-cellRect.x, -cellRect.y);
					MouseEvent newEvent = new MouseEvent(component, e.getID(),
							e.getWhen(), e.getModifiers(), p.x, p.y,
							e.getClickCount(), e.isPopupTrigger());

					tip = ((JComponent) component).getToolTipText(newEvent);
				}
			}

			// No tip from the renderer get our own tip
			if (tip == null) {
				tip = getToolTipText();
			}

			if (tip == null) {
				Object value;

				try {
					// Guards the case where the point lies outside any cell and either index is
					// -1.
					value = getValueAt(hitRowIndex, hitColumnIndex);
				} catch (Exception ex) {
					value = null;
				}
				tip = convertValueToText(value, hitRowIndex, hitColumnIndex);

				// An empty text becomes null so that no empty tooltip is shown.
				if (tip.length() == 0) {
					tip = null;
				}
			}

			return tip;
		}

		@Override
		public Point getToolTipLocation(MouseEvent e) {
			int hitRowIndex = rowAtPoint(e.getPoint());

			if (hitRowIndex == -1) {
				return null;
			}
			int hitColumnIndex = columnAtPoint(e.getPoint());

			if (hitColumnIndex == -1) {
				return null;
			}
			boolean toolTipGiven = getToolTipText() != null
					|| getToolTipText(e) != null;

			// Places the tip at the hovered cell's top-left corner so it overlays the truncated
			// text.
			return toolTipGiven ? getCellRect(hitRowIndex, hitColumnIndex,
					false).getLocation() : null;
		}
	}

	protected MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Right-clicks are left to popup handling and never edit or toggle.
			if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
				return;

			if (!enabled) {
				return;
			}

			int row = jTable.getSelectedRow();
			int rowM = row == -1 ? -1 : getModelIndex(row);
			// A double click edits unless it lands on tick column 0; a single click in a tick
			// column toggles that cell through invert and repaints the model row.
			if (e.getClickCount() > 1
					&& !(supportsMultiSelect() && jTable.getSelectedColumn() == 0)) {
				if (!doubleClickLock) {
					edit();
				}
			} else if (supportsMultiSelect()
					&& jTable.getSelectedColumn() < selectColumnCount
					&& rowM != -1) {
				invert(rowM, jTable.getSelectedColumn());
				tableModel.fireTableRowsUpdated(rowM, rowM);

			}
		}
	};

	/**
	 * The keyboard listener which decides on which keys the table should react:
	 * ENTER (editing), INSERT (new entry), unmodified or SHIFT keys (searching
	 * the current column) and CTRL + ENTER (closing the form). Nothing happens
	 * while the current cell is editable.
	 * 
	 * @see KeyListener
	 * @see JTable#addKeyListener(KeyListener)
	 */
	protected KeyListener keyListener = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {

			if (getTableModel() == null) {
				return;
			}
			// An editable cell keeps its keys for the JTable editor; getSelectedRow gives a model
			// row here, while the column is a view column.
			if (getTableModel().isCellEditable(getSelectedRow(),
					getCurrentColumn())) {
				return;
			}
			// Branch order matters: Ctrl+Enter reaches the close branch only because Ctrl is not a
			// plain or Shift modifier, whereas Ctrl+Shift+Enter goes to processInput.
			if (e.getKeyCode() == KeyEvent.VK_ENTER
					&& (e.getModifiers() & InputEvent.CTRL_MASK) == 0) {
				edit();
			} else if (e.getKeyCode() == KeyEvent.VK_INSERT
					&& (e.getModifiers() == 0)) {
				add();
			} else if (e.getModifiers() == 0
					|| (e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
				processInput(e);
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER
											&& (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
				frame.close();
			}
			
		}
		
	};
	/**
	 * When set, it wraps every renderer returned by getCellRenderer.
	 */
	private CustomTableCellRenderer customCellRenderer;

	public void setCustomCellRenderer(CustomTableCellRenderer customCellRenderer) {
		this.customCellRenderer = customCellRenderer;
	}

	public TableFramework(AbstractForm frame) {
		this.frame = frame;

		// createJTable is called from this constructor, so an override runs before the subclass's
		// own field initializers.
		jTable = createJTable();
		jTable.addMouseListener(mouseListener);
		jTable.addKeyListener(keyListener);
		jTable.setDefaultRenderer(Date.class, new DateCustomRenderer());
		jTable.setDefaultRenderer(Timestamp.class, new DateCustomRenderer());
		jTable.setDefaultRenderer(Datetime.class, new DateCustomRenderer());
		jTable.setDefaultRenderer(Double.class, new OldCurrencyRenderer());
		jTable.setDefaultRenderer(Select.class, new SelectRenderer());
		jTable.setDefaultRenderer(BigDecimal.class, new OldCurrencyRenderer(2));
		jTable.setDefaultRenderer(Integer.class, IntegerRenderer.create());

		jTable.setDefaultEditor(BigDecimal.class, new BigDecimalEditor());

		// Installed last because the find action binds to the fully configured jTable.
		installIncrementalSearch();
	}

	protected SelectableJTable createJTable() {
		return new SelectableJTable();
	}

	protected void processInput(KeyEvent e) {

		// Typing in tick column 0 of a multi-select table never searches.
		if (getCurrentColumn() == 0 && supportsMultiSelect()) {
			return;
		}

		boolean modification = true;

		boolean found = false;
		String old = getPattern();
		// Printable pattern keys extend the current column's pattern, Backspace removes its last
		// character, and Delete clears the patterns of every column.
		if (SwingUtils.isSearchPatternKey(e.getKeyChar())) {
			setPattern(getPattern() + e.getKeyChar());
			modification = false;
			found = true;

		} else

		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			found = true;
			if (!"".equals(getPattern())) {
				setPattern(getPattern().substring(0,
						getPattern().length() - 1));
			}
		} else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			found = true;
			patterns.clear();
		}

		// found means the key changed a pattern; only then are rows re-matched, with modification
		// false for appended characters.
		if (found) {
			int ret = getTable().selectRowsMatchingPattern(patterns,
					modification);
			if (ret != -1) {
				int col = getCurrentColumn();
				setFirstMatchingRow(ret);
				// Re-selects the column because setFirstMatchingRow fires a data-changed event,
				// which resets the JTable selection.
				jTable.setColumnSelectionInterval(col, col);
			} else {
				// A key that leaves no row matching is undone; for example, if "ab" matches but
				// "abx" matches nothing, the pattern goes back to "ab".
				setPattern(old);
			}
		}

	}

	private int getCurrentColumn() {
		return jTable.getSelectedColumn() == -1 ? 0 : jTable
				.getSelectedColumn();
	}

	public MouseListener getMouseListener() {
		return mouseListener;
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

	protected void setFirstMatchingRow(int ret) {
		if (ret != -1) {
			// Fires the change before selecting the row so that the refresh does not wipe the new
			// selection.
			fireChanged();
			jTable.setRowSelectionInterval(ret, ret);
		}
	}

	private void setPattern(String newPattern) {
		// Patterns are keyed by model column; with one tick column, view column 3 is stored under
		// key 2.
		patterns.put(modelColumnIndex(getCurrentColumn()), newPattern);
	}

	private String getPattern() {
		String pattern = "";
		if (patterns.containsKey(modelColumnIndex(getCurrentColumn()))) {
			pattern = patterns.get(modelColumnIndex(getCurrentColumn()));
		}
		return pattern;
	}

	public void scrollToRow(int row) {

		int nbRows = getTableModel().getRowCount();

		// A negative row counts from the end: with 10 rows, -1 becomes row 9, and -11 returns
		// without doing anything.
		if (row < 0) {
			row = nbRows + row;
			if (row < 0) {
				return;
			}
		}

		if (row >= nbRows || nbRows == 0) {
			return;
		}

		int modelrow = getModelIndex(row);
		int col = 0;

		if (supportsMultiSelect()) {
			// In multi-select mode the first data column after the tick columns is selected
			// instead of column 0.
			col = selectColumnCount;
		}

		jTable.setRowSelectionInterval(modelrow, modelrow);
		jTable.setColumnSelectionInterval(col, col);

		if (!jTable.hasFocus()) {
			jTable.requestFocus();
		}

		Rectangle selectionRect = jTable.getCellRect(modelrow, col, true);
		jTable.scrollRectToVisible(selectionRect);

	}

	public void scrollToID(int id) {
		// ID 0 is treated as no ID; an ID that is not found scrolls to the last row instead.
		if (id == 0) {
			return;
		}

		boolean found = false;
		int row = 0;

		for (int i = 0; i < getTableModel().getRowCount(); i++) {
			if (getTableModel().getID(i) == id) {
				row = i;
				found = true;
				break;
			}
		}

		if (found) {
			scrollToRow(row);
		}
		else {
			scrollToBottom();
		}
	}

	/**
	 * Default does nothing; it is called by the Insert key.
	 */
	public void add() {

	}

	/**
	 * Enters the edit mode. This method will open up the predefined edit dialog
	 * at the moment the user enters a keyboard or mouse bound which was defined
	 * before to start the edit mode.
	 */
	public abstract void edit();

	public AbstractForm getForm() {
		return frame;
	}

	public void updateColumnSizes() {

		if (jTable.getColumnModel().getColumnCount() <= 0) {
			return;
		}

		int selColOffset = selectColumnCount;
		int width;

		// Each view manager column gets its share of the current total width, multiplied before
		// dividing to limit integer truncation; for a 600-pixel table with widths 1,2,3 the
		// columns become 100, 200 and 300.
		for (int i = 0; i < vm.getColumnCount(); i++) {

			width = vm.getWidth(i);

			// Stops when the view manager lists more columns than the JTable currently has.
			if (selColOffset >= jTable.getColumnModel().getColumnCount()) {
				break;
			}

			jTable.getColumnModel().getColumn(selColOffset)
					.setPreferredWidth(width * jTable.getColumnModel().getTotalColumnWidth() / vm.getTotalWidth());
			selColOffset++;
		}

		if (supportsMultiSelect()) {
			for (int i = 0; i < selectColumnCount; i++) {
				this.jTable.getColumnModel().getColumn(i).setMaxWidth(30);
				this.jTable.getColumnModel().getColumn(i).setPreferredWidth(30);
			}
		}

		// Turning this off keeps later model structure events from rebuilding the columns and
		// discarding these widths; syncModel still rebuilds them explicitly.
		jTable.setAutoCreateColumnsFromModel(false);
	}

	// / Functions for accessing Jtable und Table model.

	public JTable getJTable() {
		return jTable;
	}

	public Table getTable() {
		return table;
	}

	public beans.tf.TableModel getTableModel() {
		return (beans.tf.TableModel) tableModel;
	}

	public TableSorter getSorter() {
		return tableSorter;
	}

	// END

	public void removeMouseAndKeyListeners() {
		// Removes every registered listener, including those added by the look-and-feel, not just
		// this class's; iterating from the end keeps the remaining indices valid.
		for (int i = jTable.getMouseListeners().length - 1; i >= 0; --i) {
			jTable.removeMouseListener(jTable.getMouseListeners()[i]);
		}
		for (int i = jTable.getKeyListeners().length - 1; i >= 0; --i) {
			jTable.removeKeyListener(jTable.getKeyListeners()[i]);
		}
	}

	public void makeRowVisible(int row) {
		Rectangle r = jTable.getCellRect(row, 0, true);
		if (r != null) {
			jTable.scrollRectToVisible(r);
		}
	}

	public void fireChanged() {
		tableModel.fireTableDataChanged();
	}

	/**
	 * Returns the live map, so changes by callers affect searching directly.
	 */
	public Map<Integer, String> getPatterns() {
		return patterns;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
		// Also stops mouse-driven editing through the enabled flag.
		jTable.setEnabled(b);
		if (pane != null) {
			pane.setEnabled(b);
		}
	}

	/**
	 * Changing this shifts modelColumnIndex and therefore the keys of stored patterns.
	 */
	public void setSelectColumnCount(int selectColumnCount) {
		this.selectColumnCount = selectColumnCount;
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void fireSelectionChanged(SelectionType type, Collection<?> selected) {
		for (SelectionListener l : selectionListeners) {
			// Each listener receives the kind of change, the complete current selection from
			// getSelected and the items that changed.
			l.selectionChanged(type, getSelected(), selected);
		}
	}

	public Collection<?> getSelected() {
		return null;
	}

	protected void syncModel() {
		// Rebuilding columns discards their widths, which is why exclude and include call
		// updateColumnSizes afterwards; excludeAll and includeAll do not.
		jTable.createDefaultColumnsFromModel();
	}

	public void exclude(String... colNames) {
		vm.exclude(colNames);
		syncModel();
		updateColumnSizes();
	}

	public void excludeAll() {
		vm.excludeAll();
		syncModel();
	}

	public void include(String... colNames) {
		vm.include(colNames);
		syncModel();
		updateColumnSizes();
	}

	public void includeAll() {
		vm.includeAll();
		syncModel();
	}

	public int modelColumnIndex(int column) {
		// Tick columns map to negative indices, for example view column 0 with two tick columns
		// gives -2.
		return column - selectColumnCount;
	}
	
	public TableViewManager getViewManager() {
		return vm;
	}

	protected boolean storeEditedValue(Object aValue, int row, int column) {
		// Default vetoes every editor commit; subclasses return true to let the value reach the
		// model.
		return false;
	}

	public void repaintRow(int row) {
		if (row < 0 || row >= jTable.getRowCount())
			return;
		if (jTable.getColumnCount() == 0)
			return;
		Rectangle a = jTable.getCellRect(row, 0, false);
		Rectangle b = jTable.getCellRect(row, jTable.getColumnCount() - 1,
				false);
		// Repaints only the area spanning the row's first and last cells.
		jTable.repaint(a.union(b));
	}

	protected void detachTableSorter() {
		if (tableSorter != null) {
			tableSorter.detach();
		}
	}

	public void setTableSorter(TableSorter tableSorter) {
		this.tableSorter = tableSorter;
		// Only registers the BigDecimal comparator; attachTableSorter must still be called to put
		// the sorter in front of the JTable.
		tableSorter.setColumnComparator(BigDecimal.class,
				new BigDecimalComparator());
	}

	public void attachTableSorter() {
		// Replaces the JTable's model with the sorter, so view rows then pass through the sorter's
		// mapping.
		jTable.setModel(tableSorter);
	}

	protected void attachTableHeader() {
		// Links the header to the sorter so that header clicks can drive sorting.
		tableSorter.setTableHeader(jTable.getTableHeader());
	}
	
	public int getModelIndex(int index) {
		if (tableSorter != null) {
			return tableSorter.modelIndex(index);
		} else {
			return jTable.convertRowIndexToModel(index);
		}
	}

	public void scrollToBottom() {
		// Uses scrollToRow's negative indexing, where -1 means the last row.
		scrollToRow(-1);
	}
}

/*
 * Shows the records of one schema object in a table, and lets the user add, edit, delete, search
 * and reorder them, find their usages, or pick them for the form that opened this one. createForm
 * sets things up in a fixed order: selection mode from the form context, then layout, then the
 * first load, the title, the context menu and the access rules. Every reload goes through
 * update(Collection). It keeps the selected id, loads rows through loadTable using either normal
 * or search filters (chosen by the searching flag), refreshes the title, and then restores or
 * picks a row. Forms opened from here report back through openedFormClosed, which either completes
 * a single selection or schedules a reload.
 */
package catalog;

import beans.field.TextField;
import beans.progress.ProgressManager;

import bl.BL;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import common.base.util.Locales;
import common.base.util.Option;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.component.list.OrderingUpdater;
import common.swing.component.table.MyTable;
import common.swing.component.table.OrderingTableDropListener;
import common.swing.component.table.Row;
import common.swing.component.table.TableUtils;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import config.Schema;

import core.AppCore;
import core.dependency.DependencyFinder;
import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.ObjectForm;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.output.ReportBuilder;

import util.Errors;
import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.sql.SqlUpdate;

import view.schema.ObjectView;

/**
 * Subclasses change the data through createTable, loadTable, getFilters, getSearchFilters and
 * createPrintDatasource. The base versions load a CatalogTable with no filters.
 */
public class CatalogForm extends Form implements ObjectForm {

	/**
	 * Каталог
	 */
	private MyTable table;
	
	/**
	 * Режим выбора
	 */
	protected SelectionMode selectionMode = SelectionMode.None;
	
	/**
	 * Менеджер фоновых задач
	 */
	protected ProgressManager progressManager = new ProgressManager();
	
	/**
	 * Верхняя панель
	 */
	protected JPanel topPanel;
	
	/**
	 * Панель результатов поиска
	 */
	protected JPanel searchResultPanel;
	
	/**
	 * Метка для вывода информации о результатах поиска
	 */
	protected JLabel searchResults = new JLabel();
	
	/**
	 * Значение поиска
	 */
	protected TextField searchValue = TextField.createWithHint("hint.search", getClass());
	
	/**
	 * Признак того, что выполняется поиск
	 */
	protected boolean searching;
	
	/**
	 * Панель с единственной кнопкой отображения всех результатов поиска
	 */
	private Option<JPanel> showAllPanel = Option.undef();
	
	/**
	 * Действие переключения упорядочения
	 */
	protected Action switchOrderingAction = action("switchOrderingMode");
	
	/**
	 * Признак режима упорядочения
	 */
	private boolean orderingMode;
	
	/**
	 * Номер документа, на который следует спозиционироваться, или 0, если позиционирование не осуществляется
	 */
	private int positionOnId;
	
	/**
	 * Reloads through update() when Enter is pressed in the given component, so it also hides the
	 * show-all panel like any explicit refresh.
	 */
	protected void attachUpdateOnEnter(JTextComponent component) {
		component.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if(Swing.isEnter(event))
					update();
			}
		});
	}
	
	/**
	 * Creates the panel on first use and caches it; hideShowAllPanel does nothing until this has
	 * been called once.
	 */
	protected JPanel getShowAllPanel() {
		if(showAllPanel.undefined())
			showAllPanel = Option.of(createShowAllPanel());
		return showAllPanel.value();
	}
	
	/**
	 * The button runs the update action, so a click reloads everything and hides this panel again.
	 */
	protected JPanel createShowAllPanel() {
		JButton button = createButton("update");
		button.setText(getText("label.showAll"));
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(button);
		return panel;
	}
	
	/**
	 * The table exists before createForm runs, because initSelectionMode configures it before the
	 * form is built.
	 */
	public CatalogForm() {
		table = createTable();
	}
	
	protected MyTable createTable() {
		return CatalogTable.create();
	}
	
	protected MyTable<Row> getRowTable() {
		return table;
	}
	
	@Override
	public int getMinWidth() {
		return 500;
	}
	
	@Override
	public int getMinHeight() {
		return 400;
	}
	
	@Override
	protected JPanel build() {
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		// The button bar and the search-result bar share one row and only the first is shown;
		// search() and closeSearchResult() swap them by visibility. Both fields stay null until
		// build runs.
		builder.panel(FormBuilder.combineShowingFirst(topPanel = CatalogTable.fixEditButton(createTopPanel()), searchResultPanel = createSearchResultPanel()));
		builder.setRowSpec("fill:100dlu:grow");
		builder.panel(createTablePanel());
		builder.panel(createBottomPanel());
		return builder.getPanel();
	}
	
	protected Component createTablePanel() {
		return getTable();
	}
	
	protected JPanel createTopPanel() {
		return ComponentBar.of(createButton("add"), CatalogTable.fixEditButton(createButton("edit")), FormBuilder.GLUE, createButton("update"));
	}
	
	protected ComponentBar createBottomPanel() {
		// The search field and button appear only for document objects, and the select controls
		// only when a selection mode is set. selectionMode is read here, so initSelectionMode must
		// run before buildForm, as createForm does.
		return ComponentBar.of(
				FormBuilder.conditional(isDocumentCatalog(), Swing.setWidth(searchValue.setMyLocale(Locales.national), 160), createButton("search"), FormBuilder.UNRELATED_GAP, messenger.getLabel("search")),
				FormBuilder.GLUE, messenger.getLabel(), progressManager.getProgressPanel(), FormBuilder.GLUE,
				FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")), FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP), FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
				createCloseButton());
	}
	
	@Override
	protected void formOpened() {
		if(table != null)
			table.requestFocusInWindow();
	}
	
	protected JPanel createSearchResultPanel() {
		return new ComponentBar(Swing.bold(searchResults), FormBuilder.UNRELATED_GAP, createButton("closeSearchResult"));
	}
	
	@Override
	public void initKeyboardShortcuts() {
		installKeyboardShortcut("shift ESCAPE", "close");
		installKeyboardShortcut("F5", "update");
		installKeyboardShortcut("INSERT", "add");
		installKeyboardShortcut("command I", "add");
		// control ENTER selects only in a selection mode; plain Enter in the table is bound
		// separately in initSelectionMode.
		if(selectionMode != SelectionMode.None)
			installKeyboardShortcut("control ENTER", "select");
		Swing.setEnterAction(searchValue, action("search"));
	}
	
	protected boolean isDocumentCatalog() {
		// hasObject is checked first so that get is only called for objects the schema knows.
		return DataSchema.self().hasObject(getObjectName()) && DataSchema.get(getObjectName()).isDocument();
	}
	
	@Override
	public void createForm(String objectName, int mode) throws SQLException {
		// The object name must be set before anything reads the schema. initTable performs the
		// first load, so the title and the context menu come after it.
		setObjectName(objectName);
		initSelectionMode();
		init();
		buildForm();
		initTable();
		updateTitle();
		attachContextMenu();
		applyAccessRules();
	}
	
	private void installOrdering() {
		// The listener stays installed while ordering mode is on and also checks orderingMode
		// itself. The new order is worked out on a copy: rows A,B,C moved from 0 to 2 become
		// B,C,A. The database is written first and the visible table changes only if that
		// succeeds; otherwise the error is logged and shown.
		OrderingTableDropListener.install(table, new OrderingUpdater() {
			@Override
			public void reorder(int fromIndex, int toIndex) {
				if(orderingMode) {
					List<Row> rows = Lists.newArrayList(getCatalogTable().getRows());
					rows.add(toIndex, rows.remove(fromIndex));
					try {
						CatalogForm.this.reorder(rows, getObjectName());
						TableUtils.swap(fromIndex, toIndex, getCatalogTable());
					} catch(SQLException e) {
						Log.write(e);
						Messenger.showError("error.reordering", CatalogForm.this);
					}
				}
			}
		});
	}
	
	protected void initSelectionMode() {
		// A form opened for selecting becomes Multi or Single, and position-on gives the id to
		// land on after loading. In every other case the mode stays None and positionOnId stays 0.
		if(formContext.isFormOpenedForSelecting()) {
			if(formContext.isMultiSelectMode())
				selectionMode = SelectionMode.Multi;
			else
				selectionMode = SelectionMode.Single;
			positionOnId = formContext.getIntParam("position-on");
		}
		// Single mode uses plain row selection. None and Multi allow multi-select with cell
		// selection, and Enter and double-click then open the row for editing instead of selecting
		// it.
		table.setMultiSelectEnabled(selectionMode != SelectionMode.Single);
		table.setCellSelectionEnabled(selectionMode != SelectionMode.Single);
		table.setRowSelectionAllowed(selectionMode == SelectionMode.Single);
		if(selectionMode == SelectionMode.Single) {
			Action action = action("select");
			table.setDoubleClickAction(action);
			table.installKeyStrokeAction(KeyStroke.getKeyStroke("ENTER"), action);
		} else {
			Action action = action("edit");
			table.setDoubleClickAction(action);
			table.installKeyStrokeAction(KeyStroke.getKeyStroke("ENTER"), action);
			table.enableSelectIndication();
		}
	}
	
	protected void initTable() {
		// Document objects scroll to the end on every update, in line with update() selecting
		// their last row.
		if(DataSchema.get(getObjectName()) != null && DataSchema.get(getObjectName()).isDocument())
			table.scrollToTheEndOnUpdate();
		update();
	}
	
	protected boolean exportAllowed() {
		// Reads the current user's disallow_export flag; any SQL failure is logged and treated as
		// export not allowed.
		SqlSelect select = new SqlSelect("users", conn());
		select.select("disallow_export");
		select.condition("id", BL.self().getUserId());
		try {
			return !select.getBoolean("disallow_export");
		} catch(SQLException e) {
			Log.write(e);
			return false;
		}
	}
	
	protected void updateTitle() {
		// form.title wins when non-empty, otherwise the view's plural name, otherwise a single
		// space. The row count is appended only when positive, e.g. "Clients (12)".
		int rowCount = table.getRowCount();
		ObjectView view = Schema.view.get(getObjectName());
		String title = view == null ? " " : view.getPluralName();
		String text = getText("form.title");
		if(!Strings.isNullOrEmpty(text))
			title = text;
		setTitle(title + (rowCount > 0 ? " (" + rowCount + ")" : ""));
	}
	
	@org.jdesktop.application.Action
	public void add() {
		// The "adding" param marks the child as a new record so addedToSelect can auto-select it;
		// id 0 opens a blank record.
		FormContext context = new FormContext(this);
		context.addParam("adding");
		if(formContext.isFormOpenedForSelecting())
			context.linkToParent();
		openDocument(0, context);
	}
	
	@org.jdesktop.application.Action
	public void edit() {
		// With nothing selected, edit falls back to the first row; an empty table does nothing.
		Object selectedItem = table.getSelectedItem();
		if(selectedItem == null) {
			if(table.getRowCount() > 0)
				selectedItem = table.getRow(0);
			else
				return;
		}
		// The cursor is restored in finally, even if opening the form throws.
		Swing.showWaitCursor(table);
		FormContext context = new FormContext(this);
		if(formContext.isFormOpenedForSelecting())
			context.linkToParent();
		int id = table.getId(selectedItem);
		context.setId(id);
		try {
			openDocument(id, context);
		} finally {
			Swing.showDefaultCursor(table);
		}
	}
	
	protected void openDocument(int id, FormContext context) {
		FormManager.self().openForm(getObjectName(), FormMode.FORM, id, context);
	}
	
	@org.jdesktop.application.Action
	public void update() {
		// An empty id collection means a full reload: the table is cleared and every matching row
		// is loaded again.
		hideShowAllPanel();
		update(Collections.emptyList());
	}
	
	private void hideShowAllPanel() {
		// Acts only if the panel was created and is showing, and makes the table visible again.
		if(showAllPanel.defined() && showAllPanel.value().isVisible()) {
			showAllPanel.value().setVisible(false);
			getTable().setVisible(true);
		}
	}
	
	public void clearSelection() {
		table.getSelection().clear();
	}
	
	@SuppressWarnings("unchecked")
	protected void update(Collection<Integer> ids) {
		showWaitCursor();
		// Captured before the table is cleared so the same record can be reselected after the
		// reload.
		int selectedId = table.getSelectedId();
		try {
			// Only a full reload clears the rows; with ids given the existing rows stay, and the
			// base loadTable ignores the ids.
			if(ids.isEmpty())
				table.clear();
			loadTable(ids);
		} catch(SQLException e) {
			Log.write(e);
			Errors.loading(e, table);
		} finally {
			updateTitle();
			showDefaultCursor();
		}
		// The row is chosen in this order: the previously selected id, then positionOnId, then the
		// last row on a full reload of a document object. With one row lastIndex is 0, so that
		// last rule selects nothing.
		int rowIndex = -1;
		if(selectedId > 0) {
			Optional row = table.getRowWithId(selectedId);
			if(row.isPresent())
				rowIndex = table.getRowNumber(row.get());
		} else if(positionOnId > 0) {
			Optional row = table.getRowWithId(positionOnId);
			if(row.isPresent())
				rowIndex = table.getRowNumber(row.get());
		}
		if(rowIndex == -1) {
			ObjectSchema schema = DataSchema.get(getObjectName());
			if(schema != null && schema.isDocument() && ids.isEmpty()) {
				int lastIndex = table.getRowCount() - 1;
				if(lastIndex > 0)
					rowIndex = lastIndex;
			}
		}
		if(rowIndex >= 0)
			table.selectRow(rowIndex);
		table.requestFocusInWindow();
	}
	
	@SuppressWarnings("unchecked")
	protected void loadTable(Collection<Integer> ids) throws SQLException {
		// Only a CatalogTable loads anything here. searching is true only while search() runs, so
		// only that call uses getSearchFilters.
		if(table instanceof CatalogTable)
			((CatalogTable)table).load(getObjectName(), conn(), searching ? getSearchFilters() : getFilters());
	}
	
	/**
	 * No filters by default, so every row of the object is loaded.
	 */
	protected Collection<? extends Filter> getFilters() {
		return Collections.emptyList();
	}
	
	protected Collection<? extends Filter> getSearchFilters() {
		return Collections.emptyList();
	}
	
	@Override
	public void applyRestrictions() {
		// Add is enabled according to access control, and export is turned off unless the user's
		// flag allows it.
		Action action = action("add");
		if(action != null)
			action.setEnabled(AppCore.accessControl().canAdd(getObjectName()));
		if(!exportAllowed())
			table.disableExport();
	}
	
	@Override
	@org.jdesktop.application.Action
	public void close() {
		// The closed event, with id 0, carries formContext so the opener can read the selected
		// ids; it is fired before the form closes.
		fireCatalogFormClosed();
		super.close();
	}
	
	private void fireCatalogFormClosed() {
		FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.CATALOG, 0, null, formContext));
	}
	
	@Override
	public void openedFormClosed(FormClosedEvent event) {
		// Events for other objects are ignored. A newly added record closed during single
		// selection becomes the result and this form closes; otherwise the reload is deferred to
		// the event thread.
		if(!getObjectName().equals(event.getObjectName()))
			return;
		if(addedToSelect(event)) {
			formContext.addSelectedId(event.getId());
			close();
		} else
			SwingUtilities.invokeLater(this::update);
	}
	
	protected boolean addedToSelect(FormClosedEvent event) {
		// All four must hold: same object, Single mode, a nonzero id, and the "adding" param that
		// add() put on the child's context.
		return getObjectName().equals(event.getObjectName()) && selectionMode == SelectionMode.Single && event.getId() != 0 && event.getContext().containsParam("adding");
	}
	
	protected void print(String reportName) {
		// The cursor is restored in finally even if report output throws.
		showWaitCursor();
		try {
			new ReportBuilder(reportName, createPrintDatasource(), conn()).output();
		} finally {
			showDefaultCursor();
		}
	}
	
	/**
	 * An empty datasource by default; subclasses supply the data for their reports.
	 */
	protected Datasource createPrintDatasource() {
		return new BasicDatasource();
	}
	
	@org.jdesktop.application.Action
	public void select() {
		// Multi mode needs at least one selected id and the other modes a nonzero id; otherwise a
		// prompt is shown and the form stays open.
		if(selectionMode == SelectionMode.Multi) {
			Collection selectedIds = table.getSelectedIds();
			if(selectedIds.size() > 0) {
				formContext.addSelectedId(selectedIds);
				close();
			} else
				showMessage("message.selectItems", "select");
		} else {
			int selectedId = table.getSelectedId();
			if(selectedId != 0) {
				formContext.addSelectedId(selectedId);
				close();
			} else
				showMessage("message.selectItem", "select");
		}
	}
	
	@org.jdesktop.application.Action
	public void findUsages() {
		// Runs in the background under progressManager. The listener reacts only to a null or
		// empty result and does not look at the exception argument.
		DependencyFinder finder = new DependencyFinder(getObjectName(), table.getSelectedIds(), conn());
		finder.setParent(this);
		finder.setOldResultListener((holder, exception) -> {
			if(holder == null || holder.isEmpty())
				showMessage("message.noUsagesFound");
		});
		progressManager.run(finder);
	}
	
	@org.jdesktop.application.Action
	public void remove() {
		// Only Row items are handled. The database delete runs only for a positive id and a
		// non-empty object name; other rows are just removed from the table. On SQL failure the
		// error is logged and the row stays.
		Object selectedItem = table.getSelectedItem();
		if(!(selectedItem instanceof Row))
			return;
		Row row = (Row)selectedItem;
		if(row == null)
			return;
		int id = row.getId();
		String objectName = getObjectName();
		try {
			if(id > 0 && StringUtils.notEmpty(objectName)) {
				SqlUpdate update = new SqlUpdate(objectName, conn());
				update.condition("id", id);
				update.delete();
			}
			getRowTable().removeRow(row);
		} catch(SQLException e) {
			Log.write(e);
		}
	}
	
	@org.jdesktop.application.Action
	public void removeDuplicates() {
		// Opens the duplicate_removing form with the selected ids and the object name; with
		// nothing selected the user is asked to select duplicates.
		Collection selectedIds = table.getSelectedIds();
		if(selectedIds.isEmpty())
			Messenger.message(getText("message.selectDuplicates"), this);
		else {
			FormContext context = new FormContext(this, conn());
			context.setParam("duplicates", selectedIds);
			context.setParam("object", getObjectName());
			FormManager.self().openForm("duplicate_removing", context);
		}
	}
	
	private void attachContextMenu() {
		// A separator is added only after existing items. removeDuplicates is offered only to
		// administrators on catalog objects, and reordering only when the object has a priority
		// field.
		JPopupMenu contextMenu = table.getContextMenu();
		if(contextMenu.getSubElements().length > 0)
			contextMenu.addSeparator();
		contextMenu.add(action("findUsages"));
		String objectName = getObjectName();
		if(BL.isAdministrator() && DataSchema.self().hasObject(objectName) && DataSchema.self().getObject(objectName).isCatalog())
			contextMenu.add(action("removeDuplicates"));
		if(isOrderingSupported()) {
			contextMenu.addSeparator();
			contextMenu.add(switchOrderingAction);
		}
	}
	
	/**
	 * Reordering needs a priority column, which reorder() writes.
	 */
	private boolean isOrderingSupported() {
		ObjectSchema schema = DataSchema.get(getObjectName());
		return schema != null && schema.containsField("priority");
	}
	
	public JButton createSearchButton() {
		return createButton("search");
	}
	
	@org.jdesktop.application.Action
	public void switchOrderingMode() {
		orderingMode = !orderingMode;
		setOrderingMode(orderingMode);
	}
	
	/**
	 * Does nothing for objects without a priority field.
	 */
	protected void disableOrderingMode() {
		if(!isOrderingSupported())
			return;
		setOrderingMode(false);
	}
	
	private void setOrderingMode(boolean ordering) {
		// Ordering mode allows one selected row at a time, since a drag moves a single row. The
		// menu label switches between the reorder and turn-off texts.
		if(ordering) {
			table.setMultiSelectEnabled(false);
			installOrdering();
		} else {
			table.setMultiSelectEnabled(true);
			uninstallOrdering();
		}
		switchOrderingAction.putValue(Action.NAME, Resources.getText(ordering ? "label.turnOffReorderMode" : "label.reorder", CatalogForm.class));
	}
	
	private void uninstallOrdering() {
		OrderingTableDropListener.uninstall(table);
	}
	
	/**
	 * Priorities fall from rows.size() to 1 in list order, so the first row gets the highest:
	 * three rows get 3, 2, 1. All updates are batched in one transaction; a failure rolls back and
	 * is rethrown, and auto-commit is restored in every case.
	 */
	private void reorder(List<Row> rows, String objectName) throws SQLException {
		try {
			conn().begin();
			SqlUpdate update = new SqlUpdate(objectName, conn());
			int priority = rows.size();
			for(int i = 0; i < rows.size(); i++) {
				update.set("priority", priority--);
				update.condition("id", rows.get(i).getId());
				update.addBatch();
			}
			update.update();
			conn().commit();
		} catch(SQLException e) {
			conn().rollback();
			throw new SQLException(e);
		} finally {
			conn().restoreAutoCommit();
		}
	}
	
	@org.jdesktop.application.Action
	public void search() {
		// Blank input only shows a prompt. The flag is set just around update() so loadTable
		// applies the search filters; the result count is then shown in place of the button bar,
		// and the flag is cleared so later refreshes use the normal filters.
		if("".equals(searchValue.getText().trim())) {
			showMessage("message.inputSearchValue", "search");
			return;
		}
		searching = true;
		update();
		if(table.getRowCount() == 0)
			searchResults.setText(getText("message.notFound"));
		else
			searchResults.setText(getText("message.found", table.getRowCount()));
		topPanel.setVisible(false);
		searchResultPanel.setVisible(true);
		searching = false;
	}
	
	@org.jdesktop.application.Action
	public void closeSearchResult() {
		// Restores the button bar and clears the query, then reloads later on the event thread
		// without search filters.
		searchResultPanel.setVisible(false);
		topPanel.setVisible(true);
		searchValue.setText("");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}
	
	public MyTable getTable() {
		return table;
	}
	
	public MyTable<Row> getCatalogTable() {
		return table;
	}
}

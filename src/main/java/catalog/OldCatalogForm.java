/*
 * Shows the objects of one schema as a filterable table, with add and edit buttons on top and a
 * print/close bar, or a select/close bar when opened for selecting, which hands chosen row IDs
 * back through the form context. createForm builds things in a fixed order: the table framework
 * and its listeners, then filters, context parameters and predefined filter values, then table
 * setup, controls, layout and a business-logic hook. load runs a count query before fetching, and
 * above MAX_NROWS it hides the table behind a prompt panel until filters change. needScroll and
 * scrollID hold a pending scroll target from edits, loads and closed item forms until
 * componentShown applies and clears it.
 */
package catalog;

import beans.progress.ProgressManager;

import bl.BL;
import bl.Pointcut;

import catalog.model.CatalogTableFramework;
import catalog.model.LoadingHandler;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.forms.frame.DialogFrame;
import common.forms.frame.Frame;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import config.Schema;

import core.AppCore;
import core.dependency.DependencyFinder;
import core.forms.Form;

import filter.ObjectFilterContainer;
import filter.ObjectFilterListener;
import filter.model.ObjectFilter;
import filter.model.OldFilter;
import filter.view.FilterView;
import filter.view.ObjectFilterView;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.ObjectForm;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import util.Log;
import util.Messenger;
import util.SwingUtils;
import util.excel.ExcelViewReport;
import util.sql.OldSQLSelectBuilder;

public class OldCatalogForm extends Form implements ObjectForm, FormListener,
	ObjectFilterListener, ObjectFilterContainer {

	/**
	 * Count above which load shows the prompt instead of fetching rows: 3001 matching rows hides
	 * the table, 3000 still loads.
	 */
	private static final int MAX_NROWS = 3000;
	
	// -------------------  Objects for keys listening
	private KeyAdapter formActionsKeyListener;

	// --------------------  Objects for saving and restoring a scroll position

	/**
	 * Whether the table should be scrolled when the form is shown.
	 */
	protected boolean needScroll;

	/**
	 * ID of the row to scroll to; 0 scrolls to the default row position.
	 */
	protected int scrollID;

	protected ObjectSchema objectSchema;

	public ObjectSchema getObjectSchema() {
		return objectSchema;
	}

	protected ObjectFilter objectFilter;
	/**
	 * Context parameter holding a map from filter name to value, applied by
	 * setupPredefinedFilters.
	 */
	public static final String FILTER_VALUES_KEY = "filter-values";

	/**
	 * Runs findUsages; getProgressPanel registers the bottom bar as the component its progress
	 * panel replaces.
	 */
	private ProgressManager progressManager = new ProgressManager<>();

	private static final int MIN_CATALOG_FORM_HEIGHT = 500;

	/**
	 * Created once by createTableFramework and kept when userChanged rebuilds the form, so its
	 * listeners are not added twice.
	 */
	protected CatalogTableFramework tf;

	/**
	 * Prompt panel shown in place of the table when load finds too many rows; filtersChanged hides
	 * it again.
	 */
	protected JPanel messagePanel = new JPanel();

	protected JButton addButton = createButton("add");
	public JButton editButton = createButton("edit");
	protected JButton selectButton = createButton("select");

	public JButton printButton = new JButton();

	protected ObjectFilterView objectFilterView = null;

	public OldCatalogForm() {
		super();
		// Attached to the table: Ctrl+Enter closes; plain Enter in single-select mode records the
		// selected ID when it is nonzero and closes; Shift+Escape closes. Other keys, and plain
		// Enter in other modes, do nothing here.
		formActionsKeyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Bit test on the modifier mask, so Ctrl+Shift+Enter also counts as Ctrl.
				boolean isCtrlDown = (e.getModifiers() & KeyEvent.CTRL_MASK)
						== KeyEvent.CTRL_MASK;
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (isCtrlDown) {
						close();
					} else {
						if (formContext.isFormOpenedForSelecting() &&
								!formContext.isMultiSelectMode()) {
							int id = tf.getSelectedID();
							if (id != 0)
								formContext.addSelectedId(id);
							close();
						}
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					if ((e.getModifiers() & KeyEvent.SHIFT_MASK)
							== KeyEvent.SHIFT_MASK) {
						close();
					}
			}
		};
	}

	@Override
	public void createForm(String objSchemaName, int formMode) throws SQLException {
		ObjectSchema o = DataSchema.get(objSchemaName);
		objectSchema = o;

		messagePanel.setVisible(false);
		messagePanel.setBorder(BorderFactory.createEtchedBorder());
		PanelBuilder mpb = new PanelBuilder(new FormLayout(
				"0:grow, p, 0:grow", "f:d:g"),
				messagePanel);
		// The prompt label sits in the centre column between two growing columns.
		mpb.add(new JLabel("<html><h3>" +
				"\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0444\u0438\u043b\u044c\u0442\u0440\u043e\u0432 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 " +
				"\"\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\"."), "2, 1");
		mpb.getPanel();
		// Order matters: copyParametersToCatalogTableFramework writes into tf,
		// setupPredefinedFilters needs the objectFilter made by setupFilters, and initTable passes
		// that filter to tf.init.
		createTableFramework();
		setupFilters();
		copyParametersToCatalogTableFramework();
		setupPredefinedFilters();

		initTable();
		initControls();
		init();
		buildForm();
		// Titles with the count query result rather than the loaded table size, since no rows are
		// loaded yet.
		updateTitle(getRowCount());
		// A clone keeps the catalog_form parameter out of this form's own context.
		FormContext context = formContext.clone();
		context.setParam("catalog_form", this);
		BL.self().process(o, Pointcut.CATALOG_FORM_CREATED, context);
	}

	@Override
	public void initKeyboardShortcuts() {
		installKeyboardShortcut("F5", "update");
	}

	private void setupPredefinedFilters() {
		// Names with no matching filter are skipped; each value that is set fires filterChanged
		// with this form as source.
		if (formContext.getAllParams().containsKey(FILTER_VALUES_KEY)) {
			Map<String, Object> fValues = (Map<String, Object>)formContext.getAllParams().get(FILTER_VALUES_KEY);
			for (String fName : fValues.keySet()) {
				OldFilter ofilter = objectFilter.get(fName);
				if (ofilter != null) {
					ofilter.setValue(fValues.get(fName));
					ofilter.fireFilterChanged(this);
				}
			}
		}
	}

	private void copyParametersToCatalogTableFramework() {
		// Parameters reach the table framework only when the context has at least one.
		if (formContext != null && formContext.getAllParams() != null &&
				!formContext.getAllParams().isEmpty()) {
			tf.setParameters(formContext.getAllParams());
		}
	}

	protected void updateTitle() {
		updateTitle(-1);
	}

	/**
	 * rowCount -1 means use the loaded table size; e.g. 42 gives the plural name plus " (42)",
	 * while 0 gives the bare name.
	 */
	private void updateTitle(int rowCount) {
		int tablesize = tf == null ? 0 : tf.getTable().size();
		int title_size = rowCount == -1 ? tablesize : rowCount;
		setTitle(Schema.view.get(objectSchema).getPluralName()
				+ (title_size > 0 ? (" (" + title_size + ")") : "")
		);
	}

	public CatalogTableFramework getTF() { return tf; }
	
	private void initTable() {
		// Single selection, meaning selecting without multi-select, drops the extra select column;
		// every other mode reserves one.
		boolean isSelect = (formContext.isFormOpenedForSelecting()) &&
				(!formContext.isMultiSelectMode());
		tf.setSelectColumnCount(isSelect ? 0 : 1);
		tf.init(objectSchema, Schema.view.get(objectSchema), objectFilter, conn(), isSelect);
		BL.self().process(objectSchema, Pointcut.CATALOG_PREPARE_FOR_LOADING, formContext);
		if (formContext.containsParam("loading-handler"))
			tf.getTable().setLoadingHandler((LoadingHandler)formContext.consumeParam("loading-handler"));
		tf.setSelectionMode(formContext.isFormOpenedForSelecting());
		tf.setDoubleClickLock(isSelect);
		// Preselection applies only if the framework supports multi-select, yet the parameter is
		// removed either way so a later initTable does not reapply it.
		if (formContext.containsParam("selected")) {
			if (tf.supportsMultiSelect()) {
				tf.setSelected((Collection)formContext.getParam("selected"));
			}
			formContext.removeParam("selected");
		}
	}

	protected void createTableFramework() {
		if (tf == null) {
			// The edit override records the edited row so the table can scroll back to it when
			// shown.
			tf = new CatalogTableFramework(this) {
				@Override
				public void edit() {
					super.edit();
					needScroll = true;
					scrollID = tf.getSelectedID();
				}
			};
			attachListeners();
		}
	}

	protected void attachListeners() {
		tf.getJTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Double-click acts like plain Enter: in single-select mode it records a nonzero
				// selected ID and closes.
				if (e.getClickCount() > 1
						&& formContext.isFormOpenedForSelecting() && !formContext.isMultiSelectMode()) {
					int id = tf.getSelectedID();
					if (id != 0)
						formContext.addSelectedId(id);
					close();
				}
			}
		});
		tf.getJTable().addKeyListener(formActionsKeyListener);
		attachContextMenu();
	}

	protected void attachContextMenu() {
		// Right-click menu: findUsages always, removeDuplicates only for catalog schemas when the
		// user is an administrator.
		tf.getJTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) return;
				JPopupMenu pm = new JPopupMenu();
				if (pm.getSubElements().length > 0)
					pm.addSeparator();
				pm.add(action("findUsages"));
				if (objectSchema.isCatalog() && BL.isAdministrator())
					pm.add(action("removeDuplicates"));
				if (pm.getSubElements().length > 0)
					Swing.showMenu(pm, e);
			}
		});
	}

	@Override
	protected JPanel build() {
		JPanel bar = getBottomPanel();

		FormBuilder builder = new FormBuilder("fill:default:grow");
		builder.panel(getTopPanel());
		builder.setRowGap("7px");
		builder.setRowHeight("fill:default:grow");
		// The table pane and prompt panel share one row, so toggling visibility swaps them.
		builder.panel(FormBuilder.combine(tf.getPane(), messagePanel));
		builder.panel(FormBuilder.combine(bar, getProgressPanel(bar)));

		return builder.getPanel();
	}

	protected JComponent getTopPanel() {
		ComponentBar bar = new ComponentBar();
		// The add button is placed only with add permission; edit is always placed.
		if (AppCore.accessControl().canAdd(objectSchema.getName())) {
			bar.addFixed(addButton);
			bar.addRelatedGap();
		}
		bar.addFixed(editButton);
		bar.addUnrelatedGap();
		addFilterControls(bar);

		return bar;
	}

	protected void addFilterControls(ComponentBar bar) {
		// With a filter view, its header filters (if any) and refresh panel are added; without
		// one, a plain update button stands in.
		bar.addGlue();
		if (objectFilterView != null) {
			JPanel hfp = objectFilterView.getHeaderFiltersPanel();
			if (hfp != null) {
				bar.addFixed(hfp);
				bar.addUnrelatedGap();
			}
			bar.addFixed(objectFilterView.getFiltersRefreshDropPanel());
		} else {
			bar.addFixed(createButton("update"));
		}
	}

	@Action
	public void update() {
		filtersChanged();
	}

	@Override
	public int getMinWidth() {
		return (int) getComponent().getPreferredSize().getWidth();
	}

	@Override
	public int getMinHeight() {
		return MIN_CATALOG_FORM_HEIGHT;
	}

	/**
	 * A filter configured for the object gets a view that reports to this form; otherwise a bare
	 * filter is built from the schema, passed through the FILTERS_SETTING hook and left without a
	 * view. Catalog-filter values from the context are copied in on both paths.
	 */
	private void setupFilters() {
		objectFilter = Schema.filters.get(getObjectName());
		if (objectFilter != null) {
			linkUpCatalogFilters();
			Frame component = (Frame) getComponent();
			Object parent = null;
			// Parent is the component itself when it is a window, else its enclosing frame, else
			// null.
			if (component instanceof Dialog || component instanceof java.awt.Frame)
				parent = component;
			else if (component != null)
				parent = Swing.getFrame((Component) component);
			DialogFrame frame = parent instanceof Dialog ? new DialogFrame(parent) : new DialogFrame(parent);
			FormManager.self.setFrame(frame);
			objectFilterView = new ObjectFilterView(objectFilter, formContext, conn());
			objectFilterView.addObjectFilterListener(this);
		} else {
			objectFilter = new ObjectFilter(objectSchema);
			linkUpCatalogFilters();
			FormContext context = formContext.clone();
			context.setObjectFilter(objectFilter);
			BL.self().process(objectFilter.getName(), Pointcut.FILTERS_SETTING, context);
		}

		initFilters();
		if (objectFilterView != null)
			objectFilterView.fireAllFiltersChanged();
	}

	protected void initFilters() {}

	private void linkUpCatalogFilters() {
		if (formContext.containsParam("catalog-filters")) {
			Collection<OldFilter> filters = (Collection<OldFilter>)formContext.getParam("catalog-filters");
			objectFilter.copyValuesOrAdd(filters);
		}
	}

	protected void initControls() {
		// Enter on the add button triggers add; focus is set once the window opens.
		printButton.setAction(getAction("printTable", OldCatalogForm.class));
		addButton.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyChar() == '\n')
					add();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				setFocusOfOpenedForm();
			}
		});
	}
	@Action
	public void printTable() {
		// The default cursor comes back in finally, even if the report throws.
		SwingUtils.showWaitCursor(this);
		try {
			new ExcelViewReport(tf, objectSchema).makeReport();
		} finally {
			SwingUtils.showDefaultCursor(this);
		}
	}

	public void setFocusOfOpenedForm() {
		if (tf == null) return;
		// Focus moves only outside selection mode; for documents the last row is selected, e.g. 10
		// rows select index 9.
		if (!tf.isSelectionMode()) {
			tf.getJTable().requestFocus();
			if (objectSchema.isDocument()) {
				int i = tf.getTableModel().getRowCount() - 1;
				tf.getJTable().getSelectionModel().setSelectionInterval(i, i);
				tf.makeRowVisible(i);
			}
			if (tf.supportsMultiSelect()) {
				if (tf.getJTable().getColumnCount() > 1) {
					// With one select column, this focuses column index 1, the first data column.
					tf.getJTable().setColumnSelectionInterval(tf.getSelectColumnCount(), tf.getSelectColumnCount());
				}
			}
		}
	}

	@Override
	public void applyRestrictions() {
		// Add button
		addButton.setEnabled(AppCore.accessControl().canAdd(objectSchema.getName()));

		// Edit button
		editButton.setEnabled(AppCore.accessControl().canView(objectSchema.getName()));
		// Edit stays enabled with view permission alone; without edit permission its label becomes
		// the open text, and with it the side margins narrow to 4.
		if (AppCore.accessControl().canEdit(objectSchema.getName()))
			editButton.setMargin(new Insets(editButton.getMargin().top, 4,
					editButton.getMargin().bottom, 4));
		else
			editButton.setText(getText("label.open", OldCatalogForm.class));
	}

	public void userChanged(String newUserLogin, int newUserID) {
		// A form still at its minimum size is resized to the new minimum after the rebuild; a
		// user-resized form keeps its size.
		boolean shouldUpdateFormSize = getWidth() == getMinWidth()
			&& getHeight() == getMinHeight();
		setupFilters();
		initTable();
		buildForm();
		if (shouldUpdateFormSize)
			setMinDimensions();
		load();
		applyRestrictions();
		componentValidate();
	}

	@Override
	@Action
	public void close() {
		// The close event fires before listeners are removed and the form is disposed.
		fireCatalogFormClosed();
		removeFormListeners();
		dispose();
	}

	private void fireCatalogFormClosed() {
		FormManager.self.fireFormClosed(new FormClosedEvent(getObjectName(),
				FormMode.CATALOG, 0, null, formContext));
	}

	private void removeFormListeners() {
		// Filter controls registered as form listeners are unregistered so they stop receiving
		// events after close.
		if (objectFilterView != null) {
			for (FilterView fv : objectFilterView.getHeaderFilterViews()) {
				if (fv.getControl() instanceof FormListener) {
					FormManager.self.removeFormListener((FormListener) fv.getControl());
				}
			}
			for (FilterView fv : objectFilterView.getPanelFilterViews()) {
				if (fv.getControl() instanceof FormListener) {
					FormManager.self.removeFormListener((FormListener) fv.getControl());
				}
			}
		}
	}

	@Override
	public void formClosed(FormClosedEvent e) {
		// Only item forms of the same object with a nonzero ID count: that row is reloaded and the
		// title refreshed, and if this form is hidden the row becomes the scroll target for its
		// next show.
		if (e.getMode() == FormMode.FORM
				&& e.getId() != 0
				&& e.getObjectName().equals(getObjectName())) {
			tf.load(e.getId());
			updateTitle();
			if (!isVisible()) {
				needScroll = true;
				scrollID = e.getId();
			}
		}
	}

	@Override
	public void filtersChanged() {
		// Leaves the too-many-rows prompt, then reloads regardless of count.
		if (messagePanel.isVisible()) {
			messagePanel.setVisible(false);
			tf.getJTable().setVisible(true);
			tf.getPane().setVisible(true);
		}
		tf.load(getRowPosition());
		updateTitle();
	}

	private int getRowPosition() {
		// Documents pass -1 and other schemas 0 to tf.load and scrollToRow.
		return tf.getObjectSchema().isDocument() ? -1 : 0;
	}

	@Override
	public String getObjectName() {
		return objectSchema == null ? null : objectSchema.getName();
	}

	@Override
	public void formCreated() {
		load();
	}
	public void load() {
		if (tf != null) {
			// The count is checked before fetching; above MAX_NROWS nothing is loaded and focus
			// goes to the first header filter, if any.
			int rowCount = getRowCount();
			updateTitle(rowCount);
			if (rowCount > MAX_NROWS) {
				messagePanel.setVisible(true);
				tf.getPane().setVisible(false);
				tf.getJTable().setVisible(false);
				if (objectFilterView != null && objectFilterView.getHeaderFilterViews().size() > 0) {
					((FilterView) objectFilterView.getHeaderFilterViews().get(0)).getControlView().requestFocus();
				}
				updateTitle(rowCount);
			} else {
				tf.load(getRowPosition());
				updateTitle();
			}
		}
		componentValidate();
		// A scroll is requested after any load, even when the table stays hidden.
		if (tf != null) {
			needScroll = true;
		}
	}

	private int getRowCount() {
		// Counts with the table's own query; on SQLException it logs and returns 0, so load
		// fetches rows anyway.
		OldSQLSelectBuilder sqlb = tf.getTable().getSQL(conn());
		int result = 0;
		try {
			result = SqlUtils.getInt(conn(), sqlb.getCountStatement());
		} catch (SQLException e) {
			Log.write(e);
		}
		return result;
	}

	public void scroll() {
		// scrollID 0 means the default row position from getRowPosition.
		if (scrollID == 0)
			tf.scrollToRow(getRowPosition());
		else
			tf.scrollToID(scrollID);
	}

	@Override
	public ObjectFilter getObjectFilter() {
		return objectFilter;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		// The pending scroll runs once, then both fields reset.
		if (needScroll) {
			scroll();
			needScroll = false;
			scrollID = 0;
		}
	}

	protected void placeLeftBottomControls(ButtonBarBuilder b) {
		// Print comes first, then the CATALOG_BOTTOM_BUTTONS_INSERT hook may add buttons through
		// the builder, then addBottomControls adds glue before the close button.
		b.addFixed(printButton);

		FormContext context = new FormContext(this, conn());
		context.setParam("button_bar_builder", b);
		BL.self().process(getObjectSchema(), Pointcut.CATALOG_BOTTOM_BUTTONS_INSERT, context);
		addBottomControls(b);
	}

	protected void addBottomControls(ButtonBarBuilder b) {
		b.addGlue();
	}

	protected JPanel getBottomPanel() {
		JPanel bar;
		// Selecting shows only right-aligned select and close buttons.
		if (getFormContext().isFormOpenedForSelecting()) {
			bar = ButtonBarFactory.buildRightAlignedBar(selectButton, createCloseButton());
		} else {
			ButtonBarBuilder builder = new ButtonBarBuilder();
			placeLeftBottomControls(builder);
			// close button
			builder.addFixed(createCloseButton());
			bar = builder.getPanel();
		}
		return bar;
	}

	protected JPanel getProgressPanel(JPanel bar) {
		progressManager.setStartWithIndeterminate(false);
		progressManager.setReplacedComponent(bar);
		return progressManager.getProgressPanel();
	}

	@Action
	public void findUsages() {
		// Needs at least one selected row; otherwise shows an instruction and stops.
		if (tf.getSelected().isEmpty()) {
			Messenger.message(getText("instruction.findUsages", OldCatalogForm.class), this);
			return;
		}
		DependencyFinder df = new DependencyFinder(getObjectSchema().getName(),
			tf.getSelected(), conn());
		df.setParent(this);
		progressManager.run(df);
	}

	@Action
	public void add() {
		tf.add();
	}

	@Action
	public void edit() {
		tf.edit();
	}

	@Action
	public void select() {
		// Old IDs are cleared first; the form closes even when nothing was selected, leaving the
		// list empty.
		formContext.clearSelectedIds();
		if (formContext.isMultiSelectMode()) {
			Collection selected = tf.getSelected();
			if (selected != null)
				formContext.addSelectedId(selected);
		} else {
			int id = tf.getSelectedID();
			if (id != 0)
				formContext.addSelectedId(id);
		}
		close();
	}

	@Action
	public void importFromExcel() {
	}

	@Action
	public void removeDuplicates() {
		// Opens the duplicate_removing form with the selected rows and the object name, or asks
		// for a selection when none.
		Collection duplicates = tf.getSelected();
		if (duplicates.isEmpty()) {
			Messenger.message(getText("message.selectDuplicates", OldCatalogForm.class), this);
		} else {
			FormContext context = new FormContext(this, conn());
			context.setParam("duplicates", duplicates);
			context.setParam("object", getObjectName());
			FormManager.self().openForm("duplicate_removing", context);
		}
	}
}

package catalog;

import bl.BL;

import catalog.model.FilterValues;

import com.google.common.collect.Lists;

import common.base.dict.Dict;
import common.db.Conn;
import common.db.Filter;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.MyButton;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.OrderingTableDropListener;
import common.swing.component.table.TableUtils;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.dependency.DependencyFinder;
import core.forms.Form;

import dao.Dao;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.application.Action;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public abstract class FastCatalogForm<T> extends Form {

    private Dict dict;
    protected MyTable<T> table = MyTable.create();
    private Dao<T> daoInstance;
    protected SelectionMode selectionMode = SelectionMode.None;
    private boolean orderingMode;
    private JMenuItem switchOrderingModeItem
            = Swing.menuItem(Dict.getBase().get("orderingMode"), this::switchOrderingMode);
    private long lastQueryId;
    private boolean lockUpdate;
    private CatalogFilterValuesManager filterValuesManager;

    @Override
    public int getMinWidth() {
        return 500;
    }

    @Override
    public int getMinHeight() {
        return 400;
    }

    @Override
    protected JComponent build() {
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        builder.panel(topPanel());
        builder.panel(table);
        builder.panel(bottomPanel());
        return builder.getPanel();
    }

    /*-------------------- Top panel --------------------*/

    /**
     * Top panel contains action buttons.
     */
    protected Component topPanel() {
        return ComponentBar.of(
                addButton(),
                editButton(),
                FormBuilder.UNRELATED_GAP,
                FormBuilder.GLUE, updateButton()
        );
    }

    /*-------------------- Bottom panel --------------------*/
    /**
     * Bottom panel contains message text label.
     */
    protected ComponentBar bottomPanel() {
        return ComponentBar.of(
                FormBuilder.GLUE,
                messenger.getLabel(),
                FormBuilder.GLUE,
                FormBuilder.conditional(isSelectionMode(),
                        messenger.getLabel("select")),
                FormBuilder.conditional(isSelectionMode(), FormBuilder.UNRELATED_GAP),
                FormBuilder.conditional(isSelectionMode(),
                        createButton("select")),
                createCloseButton()
        );
    }

    protected boolean isSelectionMode() {
        return selectionMode != SelectionMode.None;
    }

    @Override
    public void createForm() {
        // The manager must exist before initFilters and the first update, since both read or save
        // filter values through it.
        filterValuesManager = new CatalogFilterValuesManager(getObjectName(),
                defaultFilterValues(), this::conn);
        beforeInit();
        initCatalogTable();
        // Filters are initialised under the update lock, so that changing filter fields here does
        // not start loads before the form is built.
        withLockedUpdate(this::initFilters);
        init();
        buildForm();
        initAfterBuild();
        applyAccessRules();
        formCreated = true;
    }

    /**
     * Nested calls keep the outer lock. Only the outermost call clears the flag, so an inner
     * withLockedUpdate never unlocks updates early.
     */
    protected void withLockedUpdate(Runnable runnable) {
        boolean lastUpdateLock = this.lockUpdate;
        lockUpdate = true;
        try {
            runnable.run();
        } finally {
            if (!lastUpdateLock) {
                lockUpdate = false;
            }
        }
    }

    /* Called during form creation while updates are locked. */
    protected void initFilters() {

    }

    /**
     * Default filter values are loaded when filter values for catalog
     * weren't found. The returning filter values should have the same
     * implementation of {@link FilterValues} as they are gotten in
     * {@link #gatherFilterValues()}.
     */
    protected FilterValues defaultFilterValues() {
        return FilterValues.EMPTY;
    }

    /**
     * Returns current filter values. Don't assign filter values to variable
     * to operate with it later (except purposes for creating of immediate
     * copy). Filter values may be changed in process of filling the table,
     * which leads to inconsistent state. In this case it's better to operate
     * with new filter values, which is returned in particular {@link
     * #gatherFilterValues()} invocation.
     */
    protected FilterValues filterValues() {
        return filterValuesManager.values();
    }

    /**
     * Gather current filters values. To give the opportunity to
     * compare filter values between different {@link #filterValues()}
     * invocations, this method should always instantiate the same
     * implementation of {@link FilterValues}.
     */
    protected FilterValues gatherFilterValues() {
        return FilterValues.EMPTY;
    }

    /**
     * Initialize the catalog table.
     */
    private void initCatalogTable() {
        initSelectionMode();
        // The steps below run in a fixed order. Selection mode must be set before initTable and
        // updateStructure, because it decides multi-select, which the header renderer and the
        // double-click action depend on.
        table.setColumnLabelProvider(getClass());
        initTable();
        table.setColumnValueAdapter(getColumnValueAdapter());
        table.setDoubleClickAction(action("edit"));
        table.updateStructure();
        // This gray header is the same column-0 header that displayRowCount fills with the row
        // count.
        if (table.isMultiSelectEnabled()) {
            // Header of the first column is drawn in gray.
            TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
            TableCellRenderer renderer = (tbl, value, isSelected, hasFocus, row, column) -> {
                Component component = defaultRenderer.getTableCellRendererComponent(tbl,
                        value, isSelected, hasFocus, row, column);
                component.setForeground(Colors.GRAY);
                return component;
            };
            table.getColumnModel()
                    .getColumn(0)
                    .setHeaderRenderer(renderer);
        }
        tableReady();
        attachContextMenu();
    }

    protected void tableReady() {

    }

    protected void beforeInit() {

    }

    @Override
    protected void initAfterBuild() {
        update(true);
    }

    @Override
    public void initKeyboardShortcuts() {
        installKeyboardShortcut("shift ESCAPE", "close");
        installKeyboardShortcut("F5", "update");
        installKeyboardShortcut("INSERT", "add");
        installKeyboardShortcut("command I", "add");
        if (isSelectionMode()) {
            installKeyboardShortcut("control ENTER", "select");
        }
    }

    /*-------------------- Loading data --------------------*/
    @Action
    public void update() {
        update(true);
    }

    /**
     * Load data and refill the table. After updating of data
     * focus isn't transferred to the table.
     */
    public void updateNoFocusTransfer() {
        update(false);
    }

    /**
     * Reload data and refill the table.
     */
    public void update(boolean transferFocus) {
        update(transferFocus, table.getSelectedId());
    }

    /**
     * Returns ordering criteria.
     */
    protected Dao.OrderBy ordering() {
        return Dao.OrderBy.none();
    }

    protected boolean selectLastRowByDefault() {
        return false;
    }

    protected boolean isUpdateLocked() {
        return lockUpdate;
    }

    /**
     * Reload data and refill the table.
     */
    public void update(boolean transferFocus, int rowWithIdToSelect) {
        // While updates are locked (during createForm via withLockedUpdate), every reload request
        // is silently dropped, so filter setup cannot fire queries one by one.
        if (lockUpdate) {
            return;
        }
        Conn conn = conn();
        if (conn == null) {
            return;
        }

        // Each call stamps a new query id. The worker below compares its captured id with the
        // latest one, so only the most recent load may fill the table; results from a slower
        // earlier load are dropped.
        lastQueryId = System.nanoTime();
        final long queryId = lastQueryId;
        // Loading runs off the event thread. The success and failure callbacks touch the table,
        // which is why those Swing calls sit there rather than here.
        new MySwingWorker<List<T>>() {
            @Override
            protected List<T> doInBackground() throws Exception {
                return load(conn);
            }

            @Override
            protected void successfully(List<T> data) {
                // Ignore results of outdated queries.
                if (queryId != lastQueryId) {
                    return;
                }
                Optional<Function<List<T>, List<T>>> postLoadProcessor = postLoadProcessor();
                if (postLoadProcessor.isPresent()) {
                    data = postLoadProcessor.get().apply(data);
                }
                table.clear();
                table.addRows(data);

                // Установить фокус на row с определенным id
                if (rowWithIdToSelect > 0) {
                    table.selectRowWithId(rowWithIdToSelect);
                } else {
                    if (selectLastRowByDefault()) {
                        table.selectLastRow();
                    } else {
                        table.selectFirstRow();
                    }
                }

                displayRowCount(data.size());

                if (transferFocus) {
                    table.requestFocus();
                }
                dataLoaded(data);

                // Filter values are stored only on focus-transferring reloads, so search-field
                // refreshes via updateNoFocusTransfer do not persist intermediate filter states.
                if (transferFocus) {
                    filterValuesManager.save(gatherFilterValues());
                }
            }

            @Override
            protected void failed(Exception e) {
                table.clear();
                Log.write(e);
                Messenger.error(e.getMessage(), FastCatalogForm.this);
            }
        }.execute();
    }

    private void displayRowCount(int rowCount) {
        // In multi-select mode the first column header shows the row count. It is left blank for
        // an empty result rather than showing 0.
        if (table.isMultiSelectEnabled()) {
            table.getTableHeader()
                    .getColumnModel()
                    .getColumn(0)
                    .setHeaderValue(rowCount > 0 ? rowCount : "");
        }
    }

    /**
     * Load rows in background thread. Performs simple query
     * without post-processing.
     */
    protected List<T> load(Conn conn) throws SQLException {
        return dao().load(conn, filters(), ordering());
    }

    /**
     * After data has been loaded in a table.
     */
    protected void dataLoaded(List<T> data) {

    }

    protected List<Filter> filters() {
        return Collections.emptyList();
    }

    /**
     * Post load processor gives the opportunity to some filter
     * data from the table after data has already loaded.
     */
    protected Optional<Function<List<T>, List<T>>> postLoadProcessor() {
        return Optional.empty();
    }

    /*-------------------- Actions --------------------*/

    /* запускает действие на добавление новой позиции*/
    @Action
    public void add() {
        FormContext context = contextForAdding();
        if (formContext.isFormOpenedForSelecting()) {
            context.linkToParent();
        }
        openDocument(0, context);
    }

    /**
     * If the derivative catalog form needs some additional info, it may redefine
     * this method to put specific form parameters.
     */
    protected FormContext contextForAdding() {
        FormContext context = new FormContext(this);
        context.addParam("adding");
        return context;
    }

    /* запускает действие на изменение текущей позиции*/
    @Action
    public void edit() {
        // With nothing selected, edit falls back to the first row. It does nothing only when the
        // table is empty.
        Optional<T> row = table.getSelected();
        if (!row.isPresent()) {
            // Открываем первый элемент, если не было выбрано
            // ни одной строки.
            if (table.getRowCount() <= 0) {
                return;
            }
            row = Optional.of(table.getRow(0));
        }
        FastFormContext context = FastFormContext.baseContext(this, row.get());
        if (formContext.isFormOpenedForSelecting()) {
            context.linkToParent();
        }
        int id = table.getId(row.get());
        context.setId(id);
        openDocument(id, context);
    }

    /**
     * You may override this method if you want to do
     * additional action before opening the document form.
     */
    protected void openDocument(int id, FormContext context) {
        FormManager.self().openForm(getObjectName(), FormMode.FORM, id, context);
    }

    private String text(String key) {
        if (dict == null) {
            dict = Dict.get(getClass());
        }
        return dict.get(key);
    }

    /**
     * Returns "Add" button, enabled only if the user may add objects.
     */
    protected JButton addButton() {
        JButton button = Swing.button(text("add"), this::add);
        button.setEnabled(AppCore.accessControl().canAdd(getObjectName()));
        return button;
    }

    /**
     * Returns add button with action add icon.
     */
    protected MyButton addIconButton() {
        MyButton button = buttonDict(icons().add(), "add", this::add);
        button.setEnabled(AppCore.accessControl().canAdd(getObjectName()));
        return button;
    }

    /**
     * Returns "Edit" button.
     */
    protected JButton editButton() {
        return CatalogTable.fixEditButton(
                Swing.button(text("edit"), this::edit));
    }

    /**
     * Returns edit button with edit icon.
     */
    protected MyButton editIconButton() {
        return buttonDict(icons().edit(), "edit", this::edit);
    }

    /**
     * Returns "Update" button.
     */
    protected JButton updateButton() {
        return Swing.button(text("update"), () -> update(true));
    }

    /*-------------------- Database --------------------*/

    protected abstract void initTable();

    protected abstract ColumnValueAdapter<T> getColumnValueAdapter();

    protected abstract Dao<T> createDao();

    /**
     * The Dao is created lazily and reused afterwards. The cast is unchecked, so the caller's
     * expected subtype must match what createDao returns.
     */
    protected <D extends Dao<T>> D dao() {
        if (daoInstance == null) {
            return (D) (daoInstance = createDao());
        } else {
            return (D) daoInstance;
        }
    }

    /*-------------------- Select mode --------------------*/

    protected void initSelectionMode() {
        selectionMode = formContext.selectionMode();
        // Single mode uses plain row selection. None and Multi modes use the multi-select checkbox
        // column instead.
        table.setMultiSelectEnabled(selectionMode != SelectionMode.Single);
        table.setCellSelectionEnabled(selectionMode != SelectionMode.Single);
        table.setRowSelectionAllowed(selectionMode == SelectionMode.Single);
        if (selectionMode == SelectionMode.Single) {
            javax.swing.Action action = action("select");
            table.setDoubleClickAction(action);
            table.installKeyStrokeAction(KeyStroke.getKeyStroke("ENTER"), action);
        } else {
            javax.swing.Action action = action("edit");
            table.setDoubleClickAction(action);
            table.installKeyStrokeAction(KeyStroke.getKeyStroke("ENTER"), action);
            table.enableSelectIndication();
        }
    }

    /*-------------------- Selecting --------------------*/
    @Action
    public void select() {
        // Multi mode needs at least one checked row. The other modes need a selected id other than
        // 0. Otherwise a hint is shown and the form stays open.
        if (selectionMode == SelectionMode.Multi) {
            Collection<Integer> ids = table.getSelectedIds();
            if (ids.size() > 0) {
                formContext.addSelectedId(ids);
                close();
                fireCatalogFormClosed();
            } else {
                showMessageText(text("msg.selectRows"), "select");
            }
        } else {
            int id = table.getSelectedId();
            if (id != 0) {
                formContext.addSelectedId(id);
                formContext.setSelectedItem(table.getSelectedItem());
                close();
                fireCatalogFormClosed();
            } else {
                showMessageText(text("msg.selectRow"), "select");
            }
        }
    }

    /**
     * Finds whether the added row should be selected in the catalog
     * table if the detail form that added the row was opened for
     * selecting purpose.
     */
    protected boolean addedToSelect(FormClosedEvent closedEvent) {
        // This is true only for a single-selection catalog when the detail form of the same object
        // was opened for adding and saved a row with a non-zero id.
        return getObjectName().equals(closedEvent.getObjectName())
                && selectionMode == SelectionMode.Single
                && closedEvent.getId() != 0
                && closedEvent.getContext().containsParam("adding");
    }

    @Override
    public void openedFormClosed(FormClosedEvent closedEvent) {
        String closedFormName = closedEvent.getObjectName();
        // A closed detail form of this object either completes the selection with the new id, or
        // triggers a reload that reselects the affected row. The reload is deferred to the event
        // queue.
        if (getObjectName().equals(closedFormName)) {
            if (addedToSelect(closedEvent)) {
                formContext.addSelectedId(closedEvent.getId());
                close();
                fireCatalogFormClosed();
            } else {
                SwingUtilities.invokeLater(() -> update(true, closedEvent.getId()));
            }
        } else if ("duplicate_removing".equals(closedFormName)) {
            SwingUtilities.invokeLater(() -> update(true));
        }
    }

    protected void fireCatalogFormClosed() {
        // Финт ушами - к форме открытой на выбор тоже присоединяем контекст.
        FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(),
                FormMode.CATALOG, 0, null, formContext));
    }

    /*-------------------- Ordering --------------------*/
    public void switchOrderingMode() {
        orderingMode = !orderingMode;
        setOrderingMode(orderingMode);
    }

    private void setOrderingMode(boolean orderingMode) {
        if (orderingMode) {
            // Ordering mode turns off multi-select so that rows can be dragged. Turning it off
            // restores multi-select unconditionally.
            table.setMultiSelectEnabled(false);
            installOrdering();
            // Switch menu item caption.
            switchOrderingModeItem.setText(Dict.getBase().get("selectionMode"));
        } else {
            table.setMultiSelectEnabled(true);
            uninstallOrdering();
            switchOrderingModeItem.setText(Dict.getBase().get("orderingMode"));
        }
    }

    private void installOrdering() {
        OrderingTableDropListener.install(table, (from, to) -> {
            if (orderingMode) {
                // Строка перемещена внутри самой таблицы.
                List<T> data = Lists.newArrayList(table.getRows());
                // The list is rearranged like the drag: with rows [a,b,c], from=0 and to=2 give
                // [b,c,a]. The table rows are swapped only after the database update succeeds.
                data.add(to, data.remove(from));
                try {
                    reorder(data, getObjectName());
                    TableUtils.swap(from, to, table);
                } catch (SQLException e) {
                    Log.write(e);
                    Messenger.showError("error.reordering", this);
                }
            }
        });
    }

    private void uninstallOrdering() {
        OrderingTableDropListener.uninstall(table);
    }

    /**
     * Priorities are written in descending order from the list size down to 1. For three rows the
     * first gets 3 and the last gets 1. All updates run as one batch in a single transaction,
     * which is rolled back on error.
     */
    private void reorder(List<T> table, String object) throws SQLException {
        try {
            conn().begin();
            SqlUpdate sqlUpdate = new SqlUpdate(object, conn());
            // The parameter shadows the table field, so ids are read through this.table.
            int priority = table.size();
            for (T row : table) {
                sqlUpdate.set("priority", priority--);
                sqlUpdate.condition("id", this.table.getId(row));
                sqlUpdate.addBatch();
            }
            sqlUpdate.update();
            conn().commit();
        } catch (SQLException e) {
            conn().rollback();
            throw new SQLException(e);
        } finally {
            conn().restoreAutoCommit();
        }
    }

    protected void attachContextMenu() {
        ContextMenuCustomizer cm = table.contextMenu();
        cm.existingItems();
        cm.separator();
        cm.item(Swing.menuItem(text("findUsages"), this::findUsages));
        String objectName = getObjectName();
        DataSchema schema = DataSchema.self();
        // Duplicate removal and reordering appear only for administrators on schema objects marked
        // as catalogs. The ordering switch further requires a "priority" field.
        if (BL.isAdministrator()
                && schema.hasObject(objectName)
                && schema.getObject(objectName).isCatalog()) {
            if (canRemoveDuplicates()) {
                cm.item(Swing.menuItem(text("removeDuplicates"), this::removeDuplicates));
                if (isOrderingSupported()) {
                    // Строки можно перетаскивать только в режиме сортировки.
                    cm.separator();
                    cm.item(switchOrderingModeItem);
                }
            }
        }
        cm.build();
    }

    protected boolean canRemoveDuplicates() {
        return true;
    }

    private boolean isOrderingSupported() {
        ObjectSchema object = DataSchema.get(getObjectName());
        return object != null && object.containsField("priority");
    }

    /**
     * Перекрыть, если поиск по ссылкам для данной формы при срабатывании
     * контекстного меню нецелесообразен.
     */
    protected void findUsages() {
        DependencyFinder finder = new DependencyFinder(getObjectName(),
                table.getSelectedIds(), conn());
        finder.setParent(this);
        finder.setOldResultListener((resultHolder, exception) -> {
            if (resultHolder == null || resultHolder.isEmpty()) {
                Messenger.message(text("noUsagesFound"), this);
            }
        });
        finder.execute();
    }

    public void removeDuplicates() {
        Collection<Integer> ids = table.getSelectedIds();
        // Merging duplicates needs at least two selected rows.
        if (ids.size() < 2) {
            Messenger.message(text("selectDuplicates"), this);
            return;
        }

        FormContext context = new FormContext(this, conn());
        context.setParam("duplicates", ids);
        context.setParam("object", getObjectName());
        FormManager.self().openForm("duplicate_removing", context);
    }

    /**
     * If table contains only one row it will be opened for editing.
     */
    protected void editIfSingleRow() {
        if (table.getRowCount() == 1) {
            edit();
        }
    }

    /**
     * Attach actions to the catalog search field.
     */
    protected void attachSearchField(SearchField searchField) {
        searchField
                .setActions(this::updateNoFocusTransfer, table::requestFocus, this::editIfSingleRow);
    }
}

/*
 * Displays a list of row objects of type R in a Swing table built on a Glazed Lists event list,
 * with column definitions, values and multi-selection state held by the wrapped MyTableData. The
 * row-adding methods call checkStructure, so the first added row makes updateStructure build the
 * insertion-order list, an optional SortedList over it, the EventTableModel and the column model.
 * settingsChanged rebuilds that structure with the restructuring flag set, so rows, renderers and
 * column definitions survive. Default renderers and editors come from two static class maps,
 * instantiated lazily into per-table pools; per-column renderers, editors, alignments, widths and
 * column attrs sit in instance maps. prepareRenderer layers row and cell colours, bold cells,
 * selection marking and an optional handler onto each cell, using sortMap to map sorted view rows
 * back to their pre-sort indexes.
 */
package common.swing.component.table;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import common.base.HasId;
import common.base.Money;
import common.base.dict.Dict;
import common.base.dict.DictCore;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.swing.Resources;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.MyLabel;
import common.swing.component.ScrollableComponent;
import common.swing.component.table.editor.CellEditingInterceptor;
import common.swing.component.table.editor.IntegerEditor;
import common.swing.component.table.editor.MyTableCellEditor;
import common.swing.component.table.editor.StringEditor;
import common.swing.component.table.model.Column;
import common.swing.component.table.model.ColumnAttr;
import common.swing.component.table.model.ColumnAttrs;
import common.swing.component.table.model.Columns;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.component.table.model.MyCellSpan;
import common.swing.component.table.renderer.CurrencyRenderer;
import common.swing.component.table.renderer.CustomizableTableCellRenderer;
import common.swing.component.table.renderer.DateRenderer;
import common.swing.component.table.renderer.FixedWidthColumn;
import common.swing.component.table.renderer.IntegerRenderer;
import common.swing.component.table.renderer.MoneyRenderer;
import common.swing.component.table.renderer.RendererUtils;
import common.swing.component.table.renderer.StringRenderer;
import common.swing.component.table.renderer.StyledValueRenderer;
import common.swing.util.Colors;
import common.swing.util.SimpleSelectionModel;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.ApplicationAction;

public class MyTable<R> extends JTable implements Iterable<R>, ScrollableComponent {

    /**
     * Maps a column value class to the renderer class that createDefaultRenderer instantiates
     * through its no-argument constructor. The map is static, so configure changes it for every
     * table and affects only lookups made afterwards.
     */
    private static Map<Class, Class> defaultRenderers = new ImmutableMap.Builder<Class, Class>()
            .put(String.class, StringRenderer.class)
            .put(Integer.class, IntegerRenderer.class)
            .put(BigDecimal.class, CurrencyRenderer.class).build();

    /**
     * Maps a column value class to the editor class that createDefaultEditor instantiates; static
     * like defaultRenderers and also extended through configure.
     */
    private static Map<Class, Class> defaultEditors = new ImmutableMap.Builder<Class, Class>()
            .put(Integer.class, IntegerEditor.class)
            .put(String.class, StringEditor.class).build();

    /**
     * Precision given to each CurrencyRenderer or MoneyRenderer made by createDefaultRenderer.
     * Renderers already created and pooled keep the value they were built with.
     */
    private int decimalPrecision = 2;
    /**
     * Fallback exporter shared by all tables; exportToExcel instantiates it per export only when
     * no per-table excelExporter is set.
     */
    private static Class<? extends MyTableExporter> exporterClass;
    /**
     * Class used by createColumn(String, Class) as the resource owner for column labels; its
     * package prefix also selects the dictionary used as the fallback.
     */
    private Class<?> columnLabelProvider;
    /**
     * When non-null, updateStructure sorts with this instead of myData; setComparator also pushes
     * it into an existing SortedList.
     */
    private Comparator<R> comparator;
    /**
     * Read by the sort action listener installed in updateStructure; while true, every user sort
     * clears the multi-selection.
     */
    private boolean clearSelectionOnSorting = true;
    private ContextMenuListener contextMenuListener;
    /**
     * Maps a current view row to the index that row had before any reordering. It stays null until
     * the first reorder event and is reset by clearAttributes, so colour maps keyed by the old
     * index keep following their rows after sorting.
     */
    private Map<Integer, Integer> sortMap;

    // Clicking the multi-select column header inverts the selection of all rows.
    private MouseAdapter headerMouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Column 0 is the multi-select checkbox column whenever multi-select is on, so only a
            // click on that header triggers the toggle.
            if (isMultiSelectEnabled() && getColumnModel().getColumnIndexAtX(e.getX()) == 0) {
                // Walks the rows in view order and inverts each one, so selected rows become
                // unselected and the others selected; it is not a plain select-all.
                for (int i = 0; i < getRowCount(); i++) {
                    R row = getEventModel().getElementAt(i);
                    getMultiSelectionModel().invert(row);
                }
            }
        }
    };

    private static final int MULTI_SELECT_COLUMN_WIDTH = 30;

    /**
     * Only reorder events update sortMap; inserts and deletes leave it unchanged.
     */
    private final ListEventListener<R> sortedRowsChangeListener = e -> {
        if (e.isReordering()) {
            updateSortMap(e.getReorderMap());
        }
    };

    /**
     * Size of the TextField font captured in the no-argument constructor; scaleByFontSize uses it
     * to scale fixed and relative widths.
     */
    private int baseFontSize;

    public ColumnValueAdapter<R> getColumnValueAdapter() {
        return myData.getColumnValueAdapter();
    }

    /**
     * Each call adds another selection listener. The action fires only once the selection settles,
     * with id 0 and an empty command string.
     */
    public void setRowSelectAction(Action action) {
        getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            action.actionPerformed(new ActionEvent(this, 0, ""));
        });

    }

    /**
     * True when getSelectedItem yields null, which also covers a selected index beyond the model's
     * row count.
     */
    public boolean notSelected() {
        return !getSelected().isPresent();
    }

    /**
     * Scans rows in insertion order and takes the first row that implements HasId with a matching
     * id; Row instances are not checked here, unlike getRowWithId. Does nothing when no row
     * matches.
     */
    public void selectRowWithId(int id) {
        Option<R> option = Option.undef();
        for (R row : rows) {
            if (row instanceof HasId && ((HasId) row).getId() == id) {
                option = Option.of(row);
                break;
            }
        }
        if (option.defined()) {
            selectRow(option.value());
        }
    }

    //---------------------------renderer-and-editor------------------------------------
    private Map<Class,TableCellRenderer> defaultRendererPool = Maps.newHashMap();
    /**
     * Per-table cache of default editors, one instance per column class, made on the first
     * getDefaultEditor request, so all columns of a class share one editor.
     */
    private Map<Class,TableCellEditor> defaultEditorPool = Maps.newHashMap();
    /**
     * Renderers keyed by model column index; getCellRenderer consults them before any class-based
     * default.
     */
    private Map<Integer,TableCellRenderer> renderers = Maps.newHashMap();
    /**
     * Editors looked up by getCellEditor with the model column index, ahead of class-based
     * defaults.
     */
    private Map<Integer,TableCellEditor> editors = Maps.newHashMap();
    /**
     * Read by editors from createDefaultEditor at commit time, so setting it after those editors
     * exist still takes effect.
     */
    private CellEditingInterceptor<R> cellEditingInterceptor;

    //------------------------------column-stuff---------------------------------------------------

    private Map<Integer, Integer> relativeWidths = Maps.newHashMap();
    /**
     * Starts with the export action; the right-click listener installed in the constructor shows
     * it, and enableColumnSettings and contextMenu() add to it.
     */
    protected JPopupMenu contextMenu = new JPopupMenu();

    /**
     * Static factory using the protected no-argument constructor, which sets up the context menu
     * and the right-click handling.
     */
    public static <R> MyTable<R> create() {
        return new MyTable<>();
    }

    /**
     * Copies each static map, lets the extra entries override entries for the same class, then
     * replaces the map with an immutable copy. Pools already filled by a table keep their old
     * instances for those classes.
     */
    public static void configure(Map<Class, Class> extraRenderers, Map<Class, Class> extraEditors) {
        Map<Class, Class> map;

        Map<Class, Class> map1 = Maps.newHashMap();
        map1.putAll(defaultRenderers);

        for (Map.Entry<Class, Class> entry : extraRenderers.entrySet()) {
            map1.put(entry.getKey(), entry.getValue());
        }
        defaultRenderers = ImmutableMap.copyOf(map1);

        map = Maps.newHashMap();
        map.putAll(defaultEditors);
        for (Map.Entry<Class, Class> entry : extraEditors.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }

        defaultEditors = ImmutableMap.copyOf(map);
    }


    private MyTableData<R> myData = new MyTableData<R>();
    private TableComparatorChooser<R> chooser;
    private EventList<R> rows;
    private SortedList<R> sortedRows;
    private boolean sortingEnabled = true;
    //---------------------------CELLSPAN---------------------------------------
    private boolean cellspanEnabled;
    private Map<Integer, Map<Integer, MyCellSpan>> colspans;
    private Map<Integer, Map<Integer, Integer>> spannedCells;
    private static final Rectangle ZERO_RECTANGLE = new Rectangle();
    //------------------------------------------------------------------------------------------

    protected MyTable() {
        // Captured before any width is set, because setFixedWidth and setRelativeWidth scale
        // through this size.
        baseFontSize = UIManager.getFont("TextField.font").getSize();
        // Resources.getAction builds the menu action for the exportToExcel method annotated below;
        // disableExport later finds the item again by this name.
        contextMenu.add(Resources.getAction("exportToExcel", this));

        // Right-clicks go through the customization hook first, so it runs while the previous
        // selection is still in place, then the clicked row is selected and the menu shown.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (contextMenuEnabled) {
                        if (contextMenuListener != null) {
                            contextMenuListener.beforeShowContextMenu(contextMenu);
                        }

                        // rowAtPoint returns -1 when the click lies below the last row.
                        int row = rowAtPoint(e.getPoint());
                        if(row != getSelectedRow()) {
                            selectRow(row);
                        }

                        Swing.showMenu(contextMenu, e);
                    }
                }
            }
        });

        // Makes a keystroke typed on a cell move focus into that cell's editor component.
        setSurrendersFocusOnKeystroke(true);
    }

    /**
     * Unlike the no-argument constructor, this one adds no export item and no right-click
     * listener; it only adjusts the checkbox renderer.
     */
    public MyTable(TableModel model) {
        super(model);
        initDefaults();
    }

    @Override
    protected void initializeLocalVars() {
        super.initializeLocalVars();
        Font tableFont = UIManager.getFont("Table.font");

        setRowHeight(calcRowHeight(tableFont.getSize()));
    }

    /**
     * The height grows by 1.2 pixels per point above 11 and is truncated toward zero: size 11
     * gives 16, size 13 gives 16 + (int) 2.4 = 18, and size 9 gives 16 + (int) -2.4 = 14.
     */
    public static int calcRowHeight(int fontSize) {
        return 16 + (int) ((fontSize - 11) * 1.2f);
    }

    /**
     * Finds the menu item whose ApplicationAction is named exportToExcel and removes it. If the
     * menu then starts with a separator, that separator goes too, so the menu does not open with a
     * divider; only position 0 is checked.
     */
    public void disableExport() {
        Option<JMenuItem> exportItem = Option.undef();
        for (MenuElement element : contextMenu.getSubElements()) {
            if (element instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) element;
                if (item.getAction() instanceof ApplicationAction) {
                    if ("exportToExcel".equals(((ApplicationAction) item.getAction()).getName())) {
                        exportItem = Option.of(item);
                        break;
                    }
                }
            }
        }

        if (exportItem.defined()) {
            contextMenu.remove(exportItem.value());
            if (contextMenu.getComponentCount() > 0) {
                if ((contextMenu.getComponent(0) instanceof JPopupMenu.Separator)) {
                    contextMenu.remove(0);
                }
            }
        }
    }

    /**
     * When true, selected cells keep their normal background and prepareRenderer darkens every
     * cell of a selected row instead.
     */
    private boolean indicateSelection;

    /**
     * Forces single-row selection and cell selection to go with the row darkening done in
     * prepareRenderer.
     */
    public void enableSelectIndication() {
        indicateSelection = true;
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellSelectionEnabled(true);
    }

    /**
     * Handle to the searchable installed by installSearchable; it is null before the first
     * structure build or after disableSearching.
     */
    TableSearchable tableSearchable;
    private boolean searchingDisabled;

    /**
     * Removes any searchable already installed and sets the flag that stops installSearchable from
     * installing one on later rebuilds.
     */
    public MyTable<R> disableSearching() {
        searchingDisabled = true;
        if (tableSearchable != null) {
            SearchableUtils.uninstallSearchable(tableSearchable);
            this.tableSearchable = null;
        }
        return this;
    }

    // Create comparator chooser.
    protected MyTableComparatorChooser<R> createComparatorChooser() {
        // Called on every structure build after sortedRows is replaced; subclasses may override it
        // to change the sorting interaction.
        return new MyTableComparatorChooser<R>(this, sortedRows, TableComparatorChooser.MULTIPLE_COLUMN_MOUSE_WITH_UNDO);
    }

    @Override
    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();

        Container p = getParent();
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

    /**
     * Hands the adapter to myData, which turns rows into column values.
     */
    public MyTable<R> setColumnValueAdapter(ColumnValueAdapter<R> columnValueAdapter) {
        myData.setValueAdapter(columnValueAdapter);
        return this;
    }

    /**
     * Called from the TableModel constructor and from every updateStructure. JTable's Boolean
     * renderer is a JCheckBox, and this turns off its focus painting and focusability.
     */
    private void initDefaults() {
        //checkboxes
        TableCellRenderer renderer = getDefaultRenderer(Boolean.class);
        if (renderer instanceof JCheckBox) {
            ((JCheckBox) renderer).setFocusPainted(false);
            ((JCheckBox) renderer).setFocusable(false);
        }
    }

    /**
     * Resolves a column name through myData; setRenderer treats -1 as a column that has not been
     * created yet.
     */
    public int modelIndex(String name) {
        return myData.modelIndex(name);
    }

    public void setHorizontalAlignment(String name, HorizontalAlignment align) {
        setHorizontalAlignment(modelIndex(name), align);
    }

    /**
     * Stores the alignment on the column definition first, because applyHorizontalAlignment reads
     * it back from there.
     */
    private void setHorizontalAlignment(int modelColumn, HorizontalAlignment align) {
        columns().setHorizontalAlignment(modelColumn, align);
        createRendererAndApplyAlignment(modelColumn);
    }

    /**
     * With no per-column renderer and a class listed in defaultRenderers, a fresh renderer
     * instance is made for this column, so the alignment stays off other columns of that class.
     * Otherwise the alignment goes onto the existing per-column renderer, or else onto the class
     * default renderer, which is shared by every column using it.
     */
    private void createRendererAndApplyAlignment(int modelColumn) {
        TableCellRenderer renderer;
        renderer = renderers.get(modelColumn);
        int column = modelToView(modelColumn);
        Class columnClass = myData.getColumnClass(column);
        if (renderer == null && defaultRenderers.containsKey(columnClass)) {
            setRenderer(modelColumn, createDefaultRenderer(columnClass));
        } else {
            if (renderer == null) {
                renderer = getDefaultRenderer(columnClass);
            }
            applyHorizontalAlignment(modelColumn, renderer);
        }
    }

    /**
     * Auto leaves the renderer untouched. Any other alignment needs a
     * CustomizableTableCellRenderer and throws a RuntimeException otherwise, so calling left,
     * right or center on a column with a plain renderer fails.
     */
    private void applyHorizontalAlignment(int modelColumn, TableCellRenderer renderer) {
        Column column = columns().get(modelColumn);
        if (column.align != HorizontalAlignment.Auto) {
            if (renderer instanceof CustomizableTableCellRenderer) {
                ((CustomizableTableCellRenderer) renderer).setHorizontalAlignment(column.align);
            } else {
                throw new RuntimeException("Column " + modelColumn + " has not customizable renderer. Can't set horizontal alignment.");
            }
        }
    }

    /**
     * Precondition: the class has an entry in defaultRenderers, else get returns null and
     * newInstance throws; both callers check containsKey first. Reflection failures are rethrown
     * unchecked.
     */
    private TableCellRenderer createDefaultRenderer(Class<?> columnClass) {
        try {

            TableCellRenderer renderer = (TableCellRenderer) defaultRenderers.get(columnClass).newInstance();
            if (renderer instanceof CurrencyRenderer) {
                ((CurrencyRenderer) renderer).setPrecision(decimalPrecision);
            } else if (renderer instanceof MoneyRenderer) {
                ((MoneyRenderer) renderer).setPrecision(decimalPrecision);
            }
            return renderer;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Editors that are MyTableCellEditor get a commit hook. When a commit happens, the hook
     * resolves the edited row and column name and returns the interceptor's answer, or true when
     * no interceptor is set.
     */
    private TableCellEditor createDefaultEditor(Class<?> columnClass) {
        try {
            TableCellEditor editor = (TableCellEditor) defaultEditors.get(columnClass).newInstance();
            if (editor instanceof MyTableCellEditor) {
                ((MyTableCellEditor) editor).setStopCellEditingInterceptor(value -> {
                    if (cellEditingInterceptor != null) {
                        R row = getRow(getEditingRow());
                        String columnName = myData.nameByViewIndex(getEditingColumn());
                        return cellEditingInterceptor.commitCellEditing(row, columnName, value);
                    } else {
                        return true;
                    }
                });
            }
            return editor;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCellEditingInterceptor(CellEditingInterceptor<R> cellEditingInterceptor) {
        this.cellEditingInterceptor = cellEditingInterceptor;
    }

    /**
     * Weights are stored scaled by the font size and keyed by model index; only updateColumnSizes
     * reads them, and clearStructure discards them.
     */
    public void setRelativeWidth(String name, int relativeWidth) {
        setRelativeWidth(modelIndex(name), relativeWidth);
    }

    private void setRelativeWidth(int index, int relativeWidth) {
        relativeWidths.put(index, scaleByFontSize(relativeWidth));
    }

    public void setFixedWidth(String columnName, int width) {
        setFixedWidth(modelIndex(columnName), width);
    }

    /**
     * Records the scaled width by column name in columnAttrs, which lets
     * createDefaultColumnsFromModel and updateFixedWidths re-apply it after a rebuild. It is
     * applied to the live column at once only when data columns already exist.
     */
    public void setFixedWidth(int modelIndex, int width) {
        columnAttrs.setFixedWidth(columns().get(modelIndex).name, scaleByFontSize(width));
        if (tableColumnsCreated()) {
            setupColumnFixedWidth(modelIndex, scaleByFontSize(width));
        }
    }

    /**
     * Delegates to Swing.scaleByFontSize with the font size captured at construction.
     */
    private int scaleByFontSize(int width) {
        return Swing.scaleByFontSize(width, baseFontSize);
    }

    /**
     * updateStructure calls this right after setModel has rebuilt the columns. The widths in
     * columnAttrs were scaled when stored, so they are applied as they are.
     */
    private void updateFixedWidths() {
        if(!tableColumnsCreated()) {
            throw new IllegalStateException("UpdatedFixedWidths() called before table columns created");
        }

        for (ColumnAttr attr : columnAttrs) {
            if (attr.isFixedWidth) {
                setupColumnFixedWidth(modelIndex(attr.name), attr.width);
            }
        }
    }

    /**
     * modelToView yields -1 for a column with no view position, and such columns are skipped.
     */
    private void setupColumnFixedWidth(int modelIndex, int width) {
        int viewIndex = modelToView(modelIndex);
        if (viewIndex != -1) {
            setColumnFixedWidth(viewIndex, width);
        }
    }

    /**
     * Guards against a view index past the column model, such as index 0 on an empty column model.
     */
    private void setColumnFixedWidth(int viewIndex, int width) {
        if (viewIndex < getColumnModel().getColumnCount()) {
            setColumnFixedWidth(getColumnModel().getColumn(viewIndex), width);
        }
    }

    /**
     * Giving the minimum, maximum and preferred width the same value is how a column is made fixed
     * here; the multi-select column uses it too.
     */
    private void setColumnFixedWidth(TableColumn column, int width) {
        column.setMaxWidth(width);
        column.setMinWidth(width);
        column.setPreferredWidth(width);
    }

    /**
     * Installs a dedicated CurrencyRenderer for one column, overriding the table-wide
     * decimalPrecision for that column.
     */
    public void setCurrencyPrecision(String columnName, int precision) {
        setRenderer(columnName, new CurrencyRenderer(precision, false));
    }

    public void setMoneyPrecision(String columnName, int precision) {
        setRenderer(columnName, new MoneyRenderer(precision));
    }

    /**
     * Columns not yet created get their renderer parked in renderersToInstall; createColumn
     * installs it when a column with that name appears.
     */
    public void setRenderer(String columnName, TableCellRenderer renderer) {
        int modelIndex = modelIndex(columnName);
        if (modelIndex == -1) {
            renderersToInstall.put(columnName, renderer);
        } else {
            setRenderer(modelIndex, renderer);
        }
    }

    /**
     * Applies the column's stored alignment immediately, so a renderer that is not customizable on
     * an aligned column throws here.
     */
    public void setRenderer(int modelIndex, TableCellRenderer renderer) {
        renderers.put(modelIndex, renderer);
        applyHorizontalAlignment(modelIndex, renderer);
    }

    public void setEditor(int index, TableCellEditor renderer) {
        int column = modelToView(index);
        editors.put(column, renderer);
        setColumnEditable(column, true);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // Per-column editors win; otherwise JTable chooses by column class, which reaches the
        // pooled getDefaultEditor below.
        int modelColumn = convertColumnIndexToModel(column);
        if (editors.containsKey(modelColumn)) {
            return editors.get(modelColumn);
        } else {
            return super.getCellEditor(row, column);
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int columnIndex) {
        // Per-column renderers win. The JTable fallback chooses by column class, which reaches the
        // pooled getDefaultRenderer, and a checkbox renderer gets its focus painting turned off on
        // every call.
        int modelColumn = viewToModel(convertColumnIndexToModel(columnIndex));
        if (renderers.containsKey(modelColumn)) {
            return renderers.get(modelColumn);
        }

        TableCellRenderer renderer = super.getCellRenderer(row, columnIndex);
        if (renderer instanceof JCheckBox) {
            ((JCheckBox) renderer).setFocusPainted(false);
            ((JCheckBox) renderer).setFocusable(false);
        }
        return renderer;
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        if(defaultRenderers != null && defaultRenderers.containsKey(columnClass)) {
            if(defaultRendererPool.containsKey(columnClass)) {
                return defaultRendererPool.get(columnClass);
            } else {
                TableCellRenderer renderer = createDefaultRenderer(columnClass);
                defaultRendererPool.put(columnClass, renderer);
                return renderer;
            }
        } else {
            return super.getDefaultRenderer(columnClass);
        }
    }

    @Override
    public TableCellEditor getDefaultEditor(Class<?> columnClass) {
        if (defaultEditors.containsKey(columnClass)) {
            if(defaultEditorPool.containsKey(columnClass)) {
                return defaultEditorPool.get(columnClass);
            } else {
                TableCellEditor editor = createDefaultEditor(columnClass);
                defaultEditorPool.put(columnClass, editor);
                return editor;
            }
        } else {
            return super.getDefaultEditor(columnClass);
        }
    }

    /**
     * Shares the available width between columns when relative widths are set. Example: 1000 px
     * and 4 columns give an average of 250; weights 2 and 1 on columns 0 and 1, fixed 100 on
     * column 2, nothing on column 3. The first loop leaves 1000 - 100 - 250 = 650 and a weight
     * total of 3, so the second loop gives column 0 433, column 1 216 and column 3 250.
     */
    public void updateColumnSizes() {
        if (relativeWidths.isEmpty()) {
            return;
        }
        checkStructure();

        if (getColumnCount() > 0) {
            int multiselectWidth = 0;
            // The multi-select columns are excluded from the width to share, since they keep their
            // own fixed width.
            if (getMultiSelectColumnCount() > 0) {
                int i = 0;
                while (i < getMultiSelectColumnCount()) {
                    multiselectWidth += getColumnModel().getColumn(i).getPreferredWidth();
                    i++;
                }
            }

            int totalWidth = getColumnModel().getTotalColumnWidth() - multiselectWidth;
            // Below 700 px, as in a table not yet laid out, the calculation uses 700 instead.
            if (totalWidth < 700) { // minimum width
                totalWidth = 700;
            }

            // The average comes from the full width before anything is subtracted, and columns
            // without a weight or stored width get exactly this amount.
            int averageWidth = (int) ((double) totalWidth / modelColumnCount());
            int totalRelativeWidth = 0;
            Set<Integer> fixedWidthColumns = Sets.newHashSet();

            for (int column = 0; column < modelColumnCount(); column++) {
                String name = nameByModelIndex(column);
                Optional<ColumnAttr> columnAttr = columnAttrs.get(name);
                boolean isFixedWidth = columnAttr.map(a->a.isFixedWidth).orElse(false);
                // A stored width that is not fixed still takes the column out of the sharing, like
                // a fixed width, and is subtracted from the pool.
                int width = columnAttr.filter(c -> !c.isFixedWidth).map(c -> c.width).orElse(0);

                if(relativeWidths.containsKey(column)) {
                    totalRelativeWidth += relativeWidths.get(column);
                } else if(isFixedWidth) {
                    totalWidth -= columnAttr.get().width;
                    fixedWidthColumns.add(column);
                } else if(width > 0) {
                    totalWidth -= width;
                    fixedWidthColumns.add(column);
                } else {
                    totalWidth -= averageWidth;
                }
            }

            for (int column = 0; column < modelColumnCount(); column++) {
                if(!fixedWidthColumns.contains(column)) {
                    int newWidth;
                    if (relativeWidths.containsKey(column)) {
                        // A column's share of the remaining pool is its weight divided by the
                        // weight total, truncated to whole pixels.
                        newWidth = (int) ((double) relativeWidths.get(column) / (double) totalRelativeWidth * totalWidth);
                    } else {
                        newWidth = averageWidth;
                    }

                    // Columns with no view position are skipped.
                    int modelColumn = modelToView(column);
                    if (modelColumn >= 0) {
                        getColumnModel().getColumn(modelColumn).setPreferredWidth(newWidth);
                    }
                }
            }

            // Turning off auto-creation keeps a later structure event from rebuilding the columns
            // and losing the widths just set; clearStructure turns it back on.
            if (getAutoCreateColumnsFromModel()) {
                setAutoCreateColumnsFromModel(false);
            }
        }
    }

    /**
     * Used as the last tooltip fallback; null values and null toString results both become an
     * empty string.
     */
    public String convertValueToText(Object value, int row, int column) {
        if (value != null) {
            String stringValue = value.toString();

            if (stringValue != null) {
                return stringValue;
            }
        }

        // Empty string
        return "";
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        String tip = null;
        java.awt.Point p = e.getPoint();
        int colIndex = columnAtPoint(p);
        int rowIndex = rowAtPoint(p);

        if ((colIndex != -1) && (rowIndex != -1)) {
            TableCellRenderer renderer = getCellRenderer(rowIndex, colIndex);
            Component component = prepareRenderer(renderer, rowIndex, colIndex);
            if (component instanceof JComponent) {
                Rectangle cellRect = getCellRect(rowIndex, colIndex, false);
                if(cellRect.width < component.getPreferredSize().width) {
                    p.translate(-cellRect.x, -cellRect.y);
                    MouseEvent newEvent = new MouseEvent(component, e.getID(),
                            e.getWhen(), e.getModifiers(),
                            p.x, p.y,
                            e.getClickCount(),
                            e.isPopupTrigger());

                    tip = ((JComponent) component).getToolTipText(newEvent);
                } else {
                    return null;
                }
            }
        }

        // No tip from the renderer get our own tip
        if (tip == null) {
            // Falls back to the table's own tooltip and then to the cell text; an empty text
            // yields null, which shows no tooltip.
            tip = getToolTipText();
        }

        if (tip == null) {
            tip = convertValueToText(getValueAt(rowIndex, colIndex), rowIndex, colIndex);
            if (tip.length() == 0) {
                tip = null;
            }
        }

        return tip;
    }

    @Override
    public Point getToolTipLocation(MouseEvent e) {
        java.awt.Point p = e.getPoint();
        int rowIndex = rowAtPoint(p);

        if (rowIndex == -1) {
            return null;
        }

        int colIndex = columnAtPoint(p);
        if (colIndex == -1) {
            return null;
        }

        if (getToolTipText() == null && getToolTipText(e) == null) {
            return null;
        }

        return getCellRect(rowIndex, colIndex, false).getLocation();
    }

    /**
     * Counts the view columns minus the multi-select column, so columns removed as hidden are not
     * counted.
     */
    private int modelColumnCount() {
        return getColumnCount() - getMultiSelectColumnCount();
    }

    /**
     * myData receives the view position of the model index.
     */
    public void setColumnEditable(int modelIndex, boolean b) {
        myData.setColumnEditable(modelToView(modelIndex), b);
    }

    public void setColumnEditable(String name, boolean b) {
        setColumnEditable(modelIndex(name), b);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component;

        Object value = getValueAt(row, column);
        boolean isSelected = false;
        boolean hasFocus = false;

        if (!isPaintingForPrint()) {
            isSelected = isCellSelected(row, column);
            boolean rowIsLead =
                    (selectionModel.getLeadSelectionIndex() == row);
            boolean colIsLead =
                    (columnModel.getSelectionModel().getLeadSelectionIndex() == column);
            hasFocus = (rowIsLead && colIsLead) && isFocusOwner();
        }

        // A StyledValueRenderer gets the whole row object in place of the cell value.
        if(renderer instanceof StyledValueRenderer) {
            component = renderer.getTableCellRendererComponent(this, getRow(row), isSelected, hasFocus, row, column);
        } else {
            component = renderer.getTableCellRendererComponent(
                    this, value, isSelected, hasFocus, row, column);
        }

        // Renderer components are reused for every cell, so the border is set on each call: the
        // focused cell gets a compound focus border that matches its alignment, and any other cell
        // gets the plain left margin.
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            if (hasFocus) {
                HorizontalAlignment align = HorizontalAlignment.Left;
                Column column1 = columns().get(viewToModel(column));

                // An explicit column alignment takes precedence over the label's own alignment
                // when choosing the focus border side.
                if (column1.align != HorizontalAlignment.Auto) {
                    align = column1.align;
                } else {
                    if (label.getHorizontalAlignment() == SwingConstants.CENTER) {
                        align = HorizontalAlignment.Center;
                    } else if (label.getHorizontalAlignment() == SwingConstants.RIGHT) {
                        align = HorizontalAlignment.Right;
                    }
                }

                Border focusBorder;
                if (align == HorizontalAlignment.Center) {
                    focusBorder = RendererUtils.focusedCenterMarginBorder;
                } else if (align == HorizontalAlignment.Right) {
                    focusBorder = RendererUtils.focusedRightMarginBorder;
                } else {
                    focusBorder = RendererUtils.focusedLeftMarginBorder;
                }

                label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), focusBorder));
            } else {
                label.setBorder(RendererUtils.leftMarginBorder);
            }
        }

        // Row and cell colours are keyed by the row index at the time they were set, so the view
        // row is translated back through sortMap.
        int originalRow = getOriginalRow(row);

        Color backgroundColor = getBackground();
        if(rowBackgrounds != null) {
            Color rowBackground = rowBackgrounds.get(originalRow);
            if(rowBackground != null) {
                backgroundColor = rowBackground;
            }
        }

        // Cell colours are keyed by original row and then by model column, and they override the
        // row colour.
        if(cellBackgrounds != null) {
            Map<Integer,java.awt.Color> colors = cellBackgrounds.get(originalRow);
            if(colors != null) {
                java.awt.Color cellColor = colors.get(viewToModel(convertColumnIndexToModel(column)));
                if (cellColor != null) {
                    backgroundColor = cellColor;
                }
            }
        }

        // In multi-select mode the highlight follows the selection model's row objects and ignores
        // the JTable selection. Otherwise a selected cell gets the selection background, except
        // under indicateSelection, where the darkening at the end marks the row instead.
        boolean isMultiselected = false;
        if (getMultiSelectColumnCount() > 0) {
            isMultiselected = getSelection().isSelected(getRow(row));
            if (isMultiselected) {
                backgroundColor = Colors.SELECTION_COLOR;
            }
        } else if(isSelected) {
            if (indicateSelection) {
                backgroundColor = getBackground();
            } else {
                backgroundColor = getSelectionBackground();
            }
        }
        component.setBackground(backgroundColor);

        // With no foreground maps the colour is reset to the table foreground, because the reused
        // component may still carry the previous cell's colour.
        if(rowForegrounds == null && cellForegrounds == null) {
            component.setForeground(getForeground());
        } else {
            Color foregroundColor = getForeground();

            if(rowForegrounds != null) {
                Color foreground = rowForegrounds.get(row);
                if (foreground != null) {
                    foregroundColor = foreground;
                }
            }

            if(cellForegrounds != null) {
                Map<Integer,java.awt.Color> colors = cellForegrounds.get(originalRow);
                if(colors != null) {
                    java.awt.Color color = colors.get(viewToModel(convertColumnIndexToModel(column)));
                    if(color != null) {
                        foregroundColor = color;
                    }
                }
            }
            component.setForeground(foregroundColor);
        }

        // cellBolds holds (row, model column) pairs; only listed cells get a bold derived font.
        if(cellBolds != null) {
            int modelColumn = viewToModel(convertColumnIndexToModel(column));
            if(cellBolds.containsEntry(originalRow, modelColumn)) {
                component.setFont(getFont().deriveFont(Font.BOLD));
            }
        }

        // The handler runs after the built-in colouring, so it can override it. It receives the
        // row object, the view row, the model column index and whether the row is multi-selected.
        if(cellRendererHandler != null) {
            int modelColumn = convertColumnIndexToModel(column);
            cellRendererHandler.handleCellRendererComponent(component, getRow(row), row, modelColumn, isMultiselected);
        }

        // Darkens whatever background the earlier steps chose, across the whole selected row.
        if(indicateSelection && isRowSelected(row)) {
            component.setBackground(getDarkerColor(component.getBackground()));
        }

        return component;
    }

    /**
     * Identity before the first reorder, and for rows the map does not contain.
     */
    private int getOriginalRow(int row) {
        if(sortMap == null) {
            return row;
        }

        Integer originalRow = sortMap.get(row);
        return originalRow == null ? row : originalRow;
    }

    /**
     * Created lazily; it holds one derived colour per input colour, so repainting does not keep
     * computing new Color objects.
     */
    private Map<Color, Color> darkerColorCache;

    private Color getDarkerColor(Color color) {
        if(darkerColorCache == null) {
            darkerColorCache = Maps.newHashMap();
        }

        Color result;
        if(darkerColorCache.containsKey(color)) {
            result = darkerColorCache.get(color);
        } else{
            result = Colors.darker(color, 0.97);
            darkerColorCache.put(color, result);
        }

        return result;
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component component = super.prepareEditor(editor, row, column);
        if(component instanceof JTextComponent) {
            ((JTextField)component).selectAll();
        }

        return component;
    }

    public void setColumnLabelProvider(Class<?> columnLabelProvider) {
        this.columnLabelProvider = columnLabelProvider;
    }

    /**
     * Requires setColumnLabelProvider first. A name containing underscores has each part
     * capitalized, the parts joined and the result uncapitalized to build the resource key. The
     * label is read as column.<key> from the provider's resources; when missing or empty, it comes
     * from DictCore under the provider class name's prefix up to the first dot.
     */
    public int createColumn(String name, Class class1) {
        if(columnLabelProvider == null) throw new IllegalStateException("Call setColumnLabelProvider() before using this method!");

        String key = name;
        if (name.contains("_")) {
            StringBuilder keyBuilder = new StringBuilder();
            for (String part : Splitter.on("_").split(name)){
                keyBuilder.append(StringUtils.capitalize(part));
            }
            key = StringUtils.uncapitalize(keyBuilder.toString());
        }

        String value = Resources.getText("column." + key, columnLabelProvider);
        if(Strings.isNullOrEmpty(value)){
            String base = columnLabelProvider.getName();
            value = DictCore.get(key, base.substring(0, base.indexOf(".")));
        }

        return createColumn(name, class1, value);
    }

    /**
     * Installs any renderer parked by setRenderer(String) before this column existed. It also
     * records the index in lastModelIndex, which the fluent width, left, right, center and
     * fourDigitYear calls use, so those calls must follow this column's creation.
     */
    public int createColumn(String name, Class class1, String label) {
        int columnIndex = myData.createColumn(name, class1, label);
        if(renderersToInstall.containsKey(name)) {
            setRenderer(columnIndex, renderersToInstall.get(name));
            renderersToInstall.remove(name);
        }
        lastModelIndex = columnIndex;
        return columnIndex;
    }

    public MyTable<R> column(String name, String label) {
        return column(name, String.class, label);
    }

    /**
     * Creates the column, then applies the width and alignment defaults for its value type to that
     * newest column.
     */
    public MyTable<R> column(String name, Class class1, String label) {
        createColumn(name, class1, label);
        setTypeBoundProperties(class1);
        return this;
    }

    public MyTable<R> column(String name, String label, Class class1) {
        return column(name, class1, label);
    }

    /**
     * Dates get a fixed width of 80, Money 80 and right alignment, ZonedDateTime 120; other types
     * are left alone. All of these act through lastModelIndex.
     */
    public void setTypeBoundProperties(Class class1) {
        if (class1 == LocalDate.class || class1 == OptDate.class) {
            width(80);
        } else if (class1 == Money.class) {
            width(80);
            right();
        } else if (class1 == ZonedDateTime.class){
            width(120);
        }
    }

    /**
     * If table uses Row as its row type,
     * this method creates a new row with current structure, adds it to table
     * then returns to allow caller set column values.
     *
     * @return new row
     */
    public Row addRow() {
        // The new Row is cast to R, so this fits only tables whose row type is Row; checkStructure
        // first ensures the rows list exists.
        checkStructure();
        Row row = new Row(myData.getColumns());
        rows.add((R) row);
        return row;
    }

    public Row createRow() {
        return myData.createRow();
    }

    public R addRow(R row) {
        checkStructure();
        rows.add(row);
        return row;
    }

    public R addAndSelectRow(R row) {
        addRow(row);
        selectRow(row);
        return row;
    }

    /**
     * index counts positions in the insertion-order list, not the sorted view.
     */
    public void insertRow(R row, int index) {
        checkStructure();
        rows.add(index, row);
    }

    public void insertRows(Collection<R> newRows, int insertIndex) {
        checkStructure();
        rows.addAll(insertIndex, newRows);
    }

    /**
     * Goes through clear, so colour maps and the sort map are reset too.
     */
    public void setRows(Collection<R> newRows) {
        clear();
        addRows(newRows);
    }

    public void addRows(Collection<R> newRows) {
        checkStructure();
        rows.addAll(newRows);
    }

    public void addAll(Collection<R> newRows) {
        addRows(newRows);
    }

    /**
     * Sets value of a column in the last added row.
     */
    public void setValue(String columnName, Object columnValue) {
        // The last added row is the tail of the insertion-order list, whatever the current sort.
        setValue(rows.get(getLastRowNumber()), modelIndex(columnName), columnValue);
    }

    public void setValue(int modelIndex, Object columnValue) {
        setValue(rows.get(getLastRowNumber()), modelIndex, columnValue);
    }

    /**
     * Row instances store the value themselves; other row types go through myData.
     */
    private void setValue(R row, int modelColumn, Object value) {
        if (row instanceof Row) {
            ((Row) row).setValue(modelColumn, value);
        } else {
            myData.setValue(row, modelColumn, value);
        }
    }

    /**
     * Returns -1 on an empty table, so the methods that act on the last row then fail in rows.get.
     */
    protected int getLastRowNumber() {
        return rows.size() - 1;
    }

    /**
     * Sets value of an invisible column for a row recently added to table.
     */
    public void setInvisibleColumnValue(String name, Object value) {
        // Only Row-typed rows carry values for columns that are not shown.
        R row = rows.get(getLastRowNumber());
        if (!(row instanceof Row)) {
            throw new IllegalStateException("Method setInvisibleColumnValue() is supported only for rows having type Row.");
        }
        ((Row) row).setInvisibleValue(name, value);
    }

    /**
     * Sets id property of a row recently added to table.
     */
    public void setId(int id) {
        R row = rows.get(getLastRowNumber());
        if (!(row instanceof Row)) {
            throw new IllegalStateException("Method setId() can be used only for Row-type tables.");
        }
        ((Row) row).setId(id);
    }

    private EventTableModel getEventTableModel() {
        return (EventTableModel) getModel();
    }

    /**
     * Once columns exist this does nothing, because updateStructure returns early outside a
     * rebuild.
     */
    private void checkStructure() {
        updateStructure();
    }

    /**
     * Set while the table structure is rebuilt from its column attrs.
     */
    private boolean restructuring;

    /**
     * Clears the table's structure in one of two modes. Normally it drops column definitions,
     * renderers and column attrs. During a rebuild it keeps them and removes only column mappings.
     * Both modes install a new column model, clear editors and relative widths, detach the sorted
     * list and reset colours. Nothing happens when there are no real columns and no rebuild is
     * running.
     */
    public void clearStructure() {
        if(myData.getRealColumnCount() == 0 && !restructuring) {
            return;
        }

        // Auto-creation must be on for the structure event below to rebuild columns;
        // updateColumnSizes may have turned it off.
        if (getAutoCreateColumnsFromModel() == false) {
            setAutoCreateColumnsFromModel(true);
        }

        if (restructuring) {
            myData.removeColumnMappings();
        } else {
            myData.removeColumns();
        }

        setColumnModel(new DefaultTableColumnModel());
        getEventModel().fireTableStructureChanged();

        if (!restructuring) {
            renderers.clear();
        }

        editors.clear();
        relativeWidths.clear();
        if (!restructuring) {
            columnAttrs = new ColumnAttrs();
        }
        myData.removeHiddenColumns();
        // Detaching the listener stops the discarded sorted list from writing reorder events into
        // sortMap.
        if (sortedRows != null) {
            sortedRows.removeListEventListener(sortedRowsChangeListener);
            sortedRows = null;
        }
        clearAttributes();
    }

    /**
     * Builds the model once, or again during a rebuild. setModel rebuilds the columns through
     * createDefaultColumnsFromModel while auto-creation is on, which is what lets
     * updateFixedWidths pass its check. The steps after that must stay in this order: listeners,
     * search, widths, then removing hidden columns.
     */
    public void updateStructure() {
        if (tableColumnsCreated() && !restructuring) {
            return;
        }

        initDefaults();

        if (getModel() instanceof EventTableModel) {
            // Disposing the old EventTableModel detaches it from the list it was watching.
            getEventModel().dispose();
        }

        myData.checkHiddenColumns();

        // A rebuild keeps the existing rows; a first build starts with an empty list.
        rows = restructuring ? rows : new BasicEventList<R>();
        if (sortingEnabled) {
            // Without a custom comparator, myData itself serves as the sort comparator.
            sortedRows = new SortedList<>(rows, comparator == null ? myData : comparator);
            sortedRows.addListEventListener(sortedRowsChangeListener);
            setModel(new EventTableModel<R>(sortedRows, myData));

            chooser = createComparatorChooser();
            chooser.addSortActionListener((e) -> {
                if(clearSelectionOnSorting) {
                    SimpleSelectionModel<R> selectionModel = getMultiSelectionModel();
                    if (selectionModel != null) {
                        selectionModel.clear();
                    }
                }
            });
        } else {
            setModel(new EventTableModel<R>(rows, myData));
        }

        // Header listener and searchable are reinstalled each time because the model and header
        // state were just replaced.
        installHeaderMouseListener();
        installSearchable();

        // After a rebuild the multi-select column sits at view 0 and is pinned to its scaled
        // width.
        if(isMultiSelectEnabled()) {
            setColumnFixedWidth(0, scaleByFontSize(MULTI_SELECT_COLUMN_WIDTH));
        }

        updateFixedWidths();
        removeHidden();
    }

    /**
     * Removing first keeps repeated rebuilds from stacking duplicate header listeners.
     */
    public void installHeaderMouseListener() {
        getTableHeader().removeMouseListener(headerMouseListener);
        getTableHeader().addMouseListener(headerMouseListener);
    }

    public void installSearchable() {
        if (!searchingDisabled) {
            tableSearchable = SearchableUtils.installSearchable(this);
            // A main index of -1 makes the search cover all columns rather than a single one.
            tableSearchable.setMainIndex(-1);
        }
    }

    /**
     * Right after a rebuild, view order matches model order, so a model column i maps to column
     * definition i minus the multi-select offset. The matches are removed from the highest index
     * down, so each removal leaves the indexes still pending unchanged.
     */
    private void removeHidden() {
        int offset = getMultiSelectColumnCount();
        Set<String> hidden = columnAttrs.filter(a -> a.hidden).map(a->a.name).collect(Collectors.toSet());

        List<Integer> toHide = Lists.newArrayList();
        for (int i = offset; i < getModel().getColumnCount(); i++) {
            if(hidden.contains(columns().get(i - offset).name)) {
                toHide.add(i);
            }
        }

        for (int index : Ordering.natural().reverse().immutableSortedCopy(toHide)) {
            TableColumn column = getColumnModel().getColumn(index);
            getColumnModel().removeColumn(column);
        }
    }

    //------------------------------selection-----------------------------------------------------

    private boolean tableColumnsCreated(){
        // True once the column model holds at least one data column besides the multi-select
        // column.
        return getColumnModel().getColumnCount() > myData.getMultiSelectColumnCount();
    }

    /**
     * Falls back to the first view row when nothing is selected, and returns null for an empty
     * table.
     */
    public R getCurrentRow() {
        R currentRow = null;
        if(getSelectedRow() == -1) {
            if(getRowCount() > 0) {
                currentRow = getRow(0);
            }
        } else {
            currentRow = getRow(getSelectedRow());
        }
        return currentRow;
    }

    private MouseAdapter doubleClickListener;

    /**
     * Installs a single listener on the first call; runnables passed in later calls are ignored.
     * It fires on a left double-click, except when the selected column is within the multi-select
     * column.
     */
    public MyTable<R> onDoubleClick(Runnable runnable) {
        if (doubleClickListener == null) {
            doubleClickListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    boolean conditionB = (me.getClickCount() == 2) && (me.getButton() == MouseEvent.BUTTON1);

                    boolean conditionA;
                    if(getMultiSelectColumnCount() != 0 && getSelectedColumn() < getMultiSelectColumnCount()) {
                        conditionA = false;
                    } else {
                        conditionA = true;
                    }

                    if (conditionA && conditionB) {
                        runnable.run();
                    }
                }
            };
            addMouseListener(doubleClickListener);
        }
        return this;
    }

    /**
     * Each call adds another listener; the consumer runs only after the selection settles and only
     * when a row is selected.
     */
    public MyTable<R> onSelect(Consumer<R> runnable) {
        getSelectionModel().addListSelectionListener((e) -> {
            if(!e.getValueIsAdjusting()) {
                getSelected().ifPresent(runnable);
            }
        });

        return this;
    }

    /**
     * Returns the live insertion-order list, or an empty list before the first structure build.
     */
    public List<R> getRows() {
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Null when sorting is disabled or the structure has not been built.
     */
    public SortedList<R> getSortedRows() {
        return sortedRows;
    }

    /**
     * Does nothing when the model has no rows. Otherwise it drops any sort, empties the list,
     * clears the multi-selection without events and fires a rows-deleted event itself. It then
     * resets the colour maps and the sort map.
     */
    public void clear() {
        if(isEmpty()) {
            return;
        }

        if(chooser != null) {
            chooser.clearComparator();
        }

        if (getRowCount() > 0) {
            int firstRow = 0;
            int lastRow = getRowCount();
            rows.clear();
            if(isMultiSelectEnabled()) {
                getSelection().clearNoFire();
            }
            getEventTableModel().fireTableRowsDeleted(firstRow,lastRow);
        }

        clearAttributes();
    }

    /**
     * Resets row and cell colours and the sort map; cellBolds and the cellspan maps are left as
     * they are.
     */
    private void clearAttributes() {
        sortMap = null;
        cellBackgrounds = null;
        cellForegrounds = null;
        rowBackgrounds = null;
        rowForegrounds = null;
    }

    /**
     * index counts positions in the insertion-order list; the one removed row is returned.
     */
    public R removeRowAt(int index) {
        Collection<R> removed = removeRows(index, index + 1);
        return removed.isEmpty() ? null : removed.iterator().next();
    }

    //------------------------------multiselect---------------------------------------------------

    public boolean isMultiSelectEnabled() {
        return myData.isMultiSelectEnabled();
    }

    public void enableMultiSelection() {
        setMultiSelectEnabled(true);
        enableSelectIndication();
    }

    /**
     * Enabling twice returns at once. Enabling adds a drag listener registered for both mouse and
     * motion events; disabling removes them. When columns already exist, the checkbox column is
     * added at position 0 or removed there, and every TableColumn's model index is then reset to
     * its view position.
     */
    public MyTable<R> setMultiSelectEnabled(boolean enabled) {
        if(enabled && myData.isMultiSelectEnabled()) {
            return this;
        }

        boolean disabled = myData.isMultiSelectEnabled() && !enabled;
        boolean enabledNow = !myData.isMultiSelectEnabled() && enabled;

        myData.setMultiSelectEnabled(enabled);
        if (enabled) {
            MultiSelectDragMouseListener listener = new MultiSelectDragMouseListener(this);
            addMouseListener(listener);
            addMouseMotionListener(listener);
        } else {
            removeExistingMouseDragListeners();
        }

        setCellSelectionEnabled(enabled);

        if(getColumnCount() > 0) {
            if(disabled) {
                getColumnModel().removeColumn(getColumnModel().getColumn(0));
                reindexColumnModelIndices();
            } else if(enabledNow) {
                // addColumn appends at the end, so the new column is moved to position 0
                // afterwards.
                getColumnModel().addColumn(new TableColumn(0, MULTI_SELECT_COLUMN_WIDTH));
                getColumnModel().moveColumn(getColumnCount() - 1, 0);
                reindexColumnModelIndices();
                setColumnFixedWidth(0, MULTI_SELECT_COLUMN_WIDTH);
            }
        }

        return this;
    }

    /**
     * Afterwards each column's model index equals its view position, which assumes the view order
     * matches the model order.
     */
    private void reindexColumnModelIndices() {
        for(int i=0;i<getColumnCount();i++) {
            getColumnModel().getColumn(i).setModelIndex(i);
        }
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount();
    }

    /**
     * Removes the first drag listener found in the mouse list and the first in the motion list,
     * undoing what setMultiSelectEnabled added.
     */
    private void removeExistingMouseDragListeners() {
        MultiSelectDragMouseListener existingListener = null;
        for (MouseListener listener : getMouseListeners()) {
            if (listener instanceof MultiSelectDragMouseListener) {
                existingListener = (MultiSelectDragMouseListener) listener;
                break;
            }
        }
        if(existingListener != null) {
            removeMouseListener(existingListener);
        }

        existingListener = null;

        for (MouseMotionListener listener : getMouseMotionListeners()) {
            if (listener instanceof MultiSelectDragMouseListener) {
                existingListener = (MultiSelectDragMouseListener) listener;
                break;
            }
        }
        if (existingListener != null) {
            removeMouseMotionListener(existingListener);
        }
    }

    /**
     * Affects the drag listener only while multi-select is on; otherwise no such listener exists.
     */
    public void setDragSelectedDisabled(boolean b) {
        for (MouseListener listener : getMouseListeners()) {
            if (listener instanceof MultiSelectDragMouseListener) {
                ((MultiSelectDragMouseListener)listener).setDragSelectionDisabled(b);
                break;
            }
        }
    }

    /**
     * Fires rowUpdated-event for a given row.
     * @param row - row which has to be updated
     */
    public void updateRow(R row) {
        // The lookup uses the sorted list when sorting is on, because the update event takes a
        // view row; a row not found passes -1 on.
        int rowNumber;
        if (sortedRows != null) {
            rowNumber = sortedRows.indexOf(row);
        } else {
            rowNumber = rows.indexOf(row);
        }

        updateRow(rowNumber);
    }

    /**
     * @param rowNumber in SortedList
     */
    public void updateRow(int rowNumber) {
        // rowNumber is a view index; the event makes the table re-read and repaint that row.
        getEventModel().fireTableRowsUpdated(rowNumber, rowNumber);
    }

    /**
     * Returns early on an empty model, since the range 0 to -1 is not valid.
     */
    public void updateAllRows() {
        if(getEventModel().getRowCount() == 0) {
            return;
        }
        getEventModel().fireTableRowsUpdated(0, getEventModel().getRowCount() - 1);
    }

    public int getId(R row) {
        return myData.getId(row);
    }

    /**
     * getSelectedItem returns null when nothing is selected, and that null is passed to
     * myData.getId.
     */
    public int getSelectedId() {
        return getId(getSelectedItem());
    }

    /**
     * Scans in insertion order and matches both Row and HasId rows, returning the first hit.
     */
    public Optional<R> getRowWithId(int id) {
        for (R row : rows) {
            if((row instanceof Row && ((Row)row).getId() == id) ||
                (row instanceof HasId && ((HasId)row).getId() == id)) {
                return Optional.of(row);
            }
        }

        return Optional.empty();
    }

    public SimpleSelectionModel<R> getSelection() {
        return getMultiSelectionModel();
    }

    public void enableCellSelection() {
        setCellSelectionEnabled(true);
    }

    private ColumnAttrsManager attrsListener;

    /**
     * Storage hook for column settings: attrs() is read once by enableColumnSettings, and
     * attrsChanged receives each new set after a settings change or a column resize.
     */
    public interface ColumnAttrsManager {
        void attrsChanged(ColumnAttrs attrs);
        ColumnAttrs attrs();
    }

    /**
     * Merges stored attrs into the current ones and adds a separator plus a settings item to the
     * context menu. It also installs a pair of listeners: column margin changes during a header
     * drag set columnWidthChanged, and the header mouse release then reports a fresh snapshot
     * once. Each call adds another menu item and another pair of listeners.
     */
    public void enableColumnSettings(ColumnAttrsManager listener) {
        attrsListener = listener;
        columnAttrs = columnAttrs.mergeFrom(listener.attrs());
        contextMenu.addSeparator();
        contextMenu.add(Swing.menuItem(Dict.$("tableSettings")+"...", this::showSettings));
        getColumnModel().addColumnModelListener(new TableColumnWidthListener());
        getTableHeader().addMouseListener(new TableHeaderMouseListener(() -> listener.attrsChanged(columnAttrs())));
    }

    /**
     * Only margin changes matter here, and only while the header reports a column being resized,
     * so widths set in code do not count as user changes.
     */
    private class TableColumnWidthListener implements TableColumnModelListener {
        @Override
        public void columnAdded(TableColumnModelEvent e) {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            if(!columnWidthChanged) {
                if(getTableHeader().getResizingColumn() != null) {
                    columnWidthChanged = true;
                }
            }
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
        }
    }

    /**
     * Reports once per drag, on release, and then clears the shared flag.
     */
    private class TableHeaderMouseListener extends MouseAdapter {
        private final Runnable onWidthChangedHandler;

        public TableHeaderMouseListener(Runnable onWidthChangedHandler) {
            this.onWidthChangedHandler = onWidthChangedHandler;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if(columnWidthChanged) {
                onWidthChangedHandler.run();
                columnWidthChanged = false;
            }
        }
    }

    private void showSettings() {
        // The form receives a snapshot of the current attrs and calls settingsChanged with the
        // edited set.
        new MyTableSettingsForm<>(this, alwaysVisibleColumns, columnAttrs(), this::settingsChanged).display();
    }

    /**
     * Builds a snapshot of the column attrs. m1 maps each TableColumn's model index to its view
     * position, and a column found there contributes its current width. Example: a column shown at
     * position 2 and 140 px wide stores width 140. A column with no position keeps its existing
     * attr unchanged, or gets a new attr with width 0.
     */
    private ColumnAttrs columnAttrs() {
        Map<Integer, Integer> m1 = Maps.newHashMap();
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            m1.put(getColumnModel().getColumn(i).getModelIndex(), i);
        }

        List<ColumnAttr> attrs = Lists.newArrayList();

        for (Column column : columns()) {
            int width = 0;

            int index = m1.getOrDefault(modelToView(column.index), -1);

            if(index != -1) {
                width = getColumnModel().getColumn(index).getWidth();
            }

            Optional<ColumnAttr> columnAttrOptional = columnAttrs.get(column.name);
            if (columnAttrOptional.isPresent()) {
                attrs.add(width == 0 ? columnAttrOptional.get() : columnAttrOptional.get().width(width));
            } else {
                attrs.add(new ColumnAttr(column.name, false, width, false));
            }
        }

        return new ColumnAttrs(attrs);
    }

    /**
     * The flag makes clearStructure and updateStructure keep rows, renderers and column
     * definitions. The finally block resets it even if the rebuild throws, so later structure
     * calls behave normally.
     */
    private void settingsChanged(ColumnAttrs attrs) {
        restructuring = true;
        try {
            this.columnAttrs = attrs;
            clearStructure();
            updateStructure();
            if (attrsListener != null) {
                attrsListener.attrsChanged(attrs);
            }
        } finally {
            restructuring = false;
        }
    }

    /**
     * Shared by TableColumnWidthListener, which sets it, and TableHeaderMouseListener, which
     * reports and clears it.
     */
    private boolean columnWidthChanged;

    /**
     * Immutable copy, so later selection changes do not alter the returned collection.
     */
    public Collection<R> getMultiSelected() {
        return ImmutableList.copyOf(getSelection().getSelected());
    }

    /**
     * With nothing multi-selected, all rows in insertion order are returned.
     */
    public Collection<R> getMultiselectedOrAll() {
        Collection<R> multiSelected = getMultiSelected();
        if (multiSelected.isEmpty()) {
            multiSelected = ImmutableList.copyOf(getRows());
        }
        return multiSelected;
    }

    public int getMultiSelectedCount() {
        if (getMultiSelectColumnCount() == 0) {
            return 0;
        }
        return getMultiSelected().size();
    }

    public void setEditor(String columnName, TableCellEditor editor) {
        setEditor(modelIndex(columnName), editor);
    }

    /**
     * myData is an instance field and is still null while the JTable constructor runs overridden
     * methods, so 0 is returned then.
     */
    public int getMultiSelectColumnCount() {
        return myData == null ? 0 : myData.getMultiSelectColumnCount();
    }

    public SimpleSelectionModel<R> getMultiSelectionModel() {
        return myData.getMultiSelectModel();
    }

    /**
     * In single mode the selected view row is removed and the same index is selected again, which
     * now holds the following row. With one multi-select column, every multi-selected row is
     * removed and the selection cleared.
     */
    public void removeSelected() {
        if (getMultiSelectColumnCount() == 0) {
            int selected = getSelectedRow();
            if (selected != -1) {
                removeRow(getRow(selected));
                if(getRowCount() > 0) {
                    getSelectionModel().setSelectionInterval(selected, selected);
                }
            }
        } else if (getMultiSelectColumnCount() == 1) {
            for (R o : Lists.newArrayList(getMultiSelected())) {
                removeRow(o);
            }
            getSelection().deselect();
        }
    }

    /**
     * Goes through onDoubleClick, so only the first registered double-click behaviour takes
     * effect.
     */
    public void setDoubleClickAction(Action action) {
        onDoubleClick(() -> {
            action.actionPerformed(new ActionEvent(MyTable.this, 0, "dbl-click"));
        });
    }

    /**
     * Only ApplicationAction is handled, because its name becomes the ActionMap key. Binding in
     * both input maps makes the keystroke work when the table has focus and when focus is inside
     * it, as in an editor.
     */
    public void installKeyStrokeAction(KeyStroke keyStroke, Action action) {
        if (action instanceof ApplicationAction) {
            String actionName = ((ApplicationAction) action).getName();
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, actionName);
            getInputMap(WHEN_FOCUSED).put(keyStroke, actionName);
            getActionMap().put(actionName, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    action.actionPerformed(actionEvent);
                }
            });
        }
    }

    /**
     * A random key per call keeps handlers from replacing each other in the ActionMap; binding the
     * same keystroke again still repoints the input maps to the newest handler.
     */
    public void installKeyStrokeHandler(KeyStroke keyStroke, Runnable handler){
        String actionName = "action_"+ UUID.randomUUID().toString();
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, actionName);
        getInputMap(WHEN_FOCUSED).put(keyStroke, actionName);
        getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                handler.run();
            }
        });
    }

    @Override
    public Iterator<R> iterator() {
        // Iterates in insertion order, and over nothing before the first structure build.
        return rows == null ? Collections.emptyIterator() : rows.iterator();
    }

    private JScrollPane scrollPane;

    /**
     * Created lazily and cached. For table fonts above 11 the header viewport's preferred height
     * is set to the row height, for example 18 px at size 13.
     */
    @Override
    public JScrollPane getScrollPane() {
        if(scrollPane == null) {
            scrollPane = new JScrollPane(this);
            Swing.setHeight(scrollPane, 100);
            Font tableFont = UIManager.getFont("Table.font");
            if(tableFont.getSize() > 11) {
                final int rowHeight = calcRowHeight(tableFont.getSize());
                JViewport viewport = new JViewport() {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension preferredSize = super.getPreferredSize();
                        preferredSize.height = rowHeight;
                        return preferredSize;
                    }
                };
                scrollPane.setColumnHeader(viewport);
            }
        }
        return scrollPane;
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        if(scrollPane != null) {
            scrollPane.setVisible(aFlag);
        }
    }

    /**
     * Removes the first row equal to the argument from the insertion-order list.
     */
    public void removeRow(R row) {
        rows.remove(row);
    }

    /**
     * If the removed row was selected, the same index is selected again, clamped to the new last
     * row. Example: of 5 rows, index 4 is selected and removed; index 3 is selected next.
     */
    public void removeRowAndAdjustSelection(R row) {
        int index = getRowNumber(row);
        boolean selected = isRowSelected(index);
        removeRow(row);
        if(selected) {
            if(index > rows.size() - 1) {
                index = rows.size() - 1;
            }
            if(index >= 0) {
                selectRow(index);
            }
        }
    }

    public void removeRows(Collection<R> objects) {
        rows.removeAll(objects);
    }

    /**
     * @param startRow - index of first row to be removed
     * @param endRow - index of last row to be removed + 1
     * @return collection of removed rows
     */
    public Collection<R> removeRows(int startRow, int endRow) {
        if(endRow - startRow <= 0) {
            throw new IllegalArgumentException("EndRow must be greater than startRow.");
        }

        Collection<R> toBeDeleted = Lists.newArrayListWithCapacity(endRow - startRow);
        for (int i = startRow; i < endRow; i++) {
            toBeDeleted.add(rows.get(i));
        }
        rows.removeAll(toBeDeleted);
        return toBeDeleted;
    }

    /**
     * Reads the insertion-order list, whereas getRow reads the sorted view.
     */
    public R getRow1(int row) {
        return rows.get(row);
    }

    public R getRow(int rowNumber) {
        return (R)getEventModel().getElementAt(rowNumber);
    }

    /**
     * Swaps the row in the insertion-order list and moves a multi-selection mark from the old
     * object to the new one. No update event is fired here; replaceRow adds one.
     */
    public void setRow(int rowNumber, R _new) {
        R old = rows.set(rowNumber, _new);
        if(isMultiSelectEnabled() && getSelection().isSelected(old)) {
            getSelection().deselect(old);
            getSelection().select(_new);
        }
    }

    public void replaceRow(int rowNumber, R _new) {
        setRow(rowNumber, _new);
        updateRow(rowNumber);
    }

    /**
     * Finds the old row by equality and does nothing if it is absent; no repaint event is fired.
     */
    public void replaceRowNoFire(R old, R _new) {
        int rowNumber = getRowNumber(old);
        if (rowNumber != -1) {
            setRow(rowNumber, _new);
        }
    }

    public void replaceRow(R old, R _new) {
        int rowNumber = getRowNumber(old);
        if (rowNumber != -1) {
            replaceRow(rowNumber, _new);
        }
    }

    public int modelToView(int column) {
        return myData.modelToView(column);
    }

    public int viewToModel(int column) {
        return myData.viewToModel(column);
    }

    /**
     * Returns null when nothing is selected, when the model is not an EventTableModel, or when the
     * selected index is beyond the row count.
     */
    public R getSelectedItem() {
        int row = getSelectedRow();
        if (row != -1 && getModel() instanceof EventTableModel && getModel().getRowCount() > row) {
            return (R) getEventTableModel().getElementAt(row);
        } else {
            return null;
        }
    }

    /**
     * Returns view-order row objects for all selected rows, or an empty list for a foreign model.
     */
    public Collection<R> getSelectedItems() {
        if (!(getModel() instanceof EventTableModel)) {
            return Collections.emptyList();
        }

        List<R> result = Lists.newArrayList();
        for (int index : getSelectedRows()) {
            result.add((R) getEventTableModel().getElementAt(index));
        }

        return result;
    }

    public EventTableModel<R> getEventModel() {
        return (EventTableModel<R>) getModel();
    }

    //------------------------------------------------------------------------------------------
    // cellspan

    public void merge(int column, int colspanCount) {
        if (column + (colspanCount - 1) >= getColumnCount()) return;

        cellspanEnabled = true;
        if (colspans == null) {
            colspans = Maps.newHashMap();
        }

        int row = getLastRowNumber();

        MyCellSpan newSpan = new MyCellSpan(row, column, colspanCount);
        Map<Integer, MyCellSpan> colspans_ = colspans.get(row);

        if (colspans_ == null) {
            colspans_ = Maps.newHashMap();
            colspans.put(row, colspans_);
        } else {
            List<MyCellSpan> itemsToRemove = Lists.newArrayListWithCapacity(colspans_.size());
            for (MyCellSpan span : colspans_.values()) {
                if (newSpan.intersects(span)) {
                    newSpan = newSpan.join(span);
                    itemsToRemove.add(span);
                }
            }

            for (MyCellSpan span : itemsToRemove) {
                // Removals are deferred until the loop over the map's values ends, because
                // changing the map during that loop would fail.
                colspans.get(row).remove(span.column);
            }
        }

        colspans_.put(column, newSpan);
        markHiddenCells(newSpan);
    }

    /**
     * Each covered cell stores its negative offset from the span start: a span at column 2 with
     * colspan 3 marks column 3 with -1 and column 4 with -2. Spans of one column mark nothing.
     */
    private void markHiddenCells(MyCellSpan span) {
        if (span.colspan < 2) return;

        if (spannedCells == null) {
            spannedCells = Maps.newHashMap();
        }

        Map<Integer, Integer> row = spannedCells.get(span.row);
        if (row == null) {
            row = Maps.newHashMap();
            spannedCells.put(span.row, row);
        }
        for (int i = 1; i < span.colspan; i++) {
            row.put(span.column + i, -i);
        }
    }

    private boolean isCellHiddenByCellspan(int row, int col) {
        return spannedCells != null &&
                spannedCells.containsKey(row) &&
                spannedCells.get(row).containsKey(col);
    }

    public boolean isCellspanEnabled() {
        return cellspanEnabled;
    }

    /**
     * Returns 0 for cells not covered by a span.
     */
    private int getColspanShift(int row, int column) {
        int amount = 0;
        Map<Integer, Integer> hiddenColumnsInRow = spannedCells == null ? null : spannedCells.get(row);
        if (hiddenColumnsInRow != null) {
            Integer value = hiddenColumnsInRow.get(column);
            if (value != null) {
                amount = value;
            }
        }
        return amount;
    }

    @Override
    public int columnAtPoint(Point p) {
        if (isCellspanEnabled()) {
            int uncorrectedColIndex = super.columnAtPoint(p);
            int correction = getColspanShift(super.rowAtPoint(p), uncorrectedColIndex);
            return uncorrectedColIndex + correction;
        } else {
            return super.columnAtPoint(p);
        }
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        if (!isCellspanEnabled()) return super.getCellRect(row, column, includeSpacing);
        if (isCellHiddenByCellspan(row, column)) return ZERO_RECTANGLE;

        MyCellSpan myCellSpan = getCellspan(row, column);
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        boolean rowValid = checkRowValid(row, r);
        boolean columnValid = checkColumnValid(column, r);

        if (rowValid) {
            r.height = getRowHeight(row);
            r.y = row * r.height;
        }
        if (columnValid) {
            TableColumnModel tableColumnModel = getColumnModel();
            if (getComponentOrientation().isLeftToRight()) {
                for (int i = 0; i < column; i++) {
                    r.x += tableColumnModel.getColumn(i).getWidth();
                }
            } else {
                for (int i = tableColumnModel.getColumnCount() - 1; i > column; i--) {
                    r.x += tableColumnModel.getColumn(i).getWidth();
                }
            }

            if (myCellSpan == null) {
                r.width = tableColumnModel.getColumn(column).getWidth();
            } else {
                for (int i = 0; i < myCellSpan.colspan - 1; i++) {
                    if (column + i < getColumnCount()) {
                        r.width += tableColumnModel.getColumn(column + i).getWidth();
                    } else {
                        System.out.println("r: "+ row + ", c: "+ column);
                    }
                }
            }

        }
        if (rowValid && columnValid && !includeSpacing) {
            int rm = Math.min(getRowMargin(), r.height);
            int cm = Math.min(getColumnModel().getColumnMargin(), r.width);

            r.setBounds(r.x + (cm / 2), r.y + (rm / 2), r.width - (cm), r.height - (rm));
        }

        return r;
    }

    private MyCellSpan getCellspan(int row, int column) {
        Map<Integer, MyCellSpan> rowSpans = colspans.get(row);
        if (rowSpans != null) {
            return rowSpans.get(column);
        }
        return null;
    }

    /**
     * Out-of-range columns are flagged and x is moved to the table edge on the side matching the
     * orientation, following JTable's convention.
     */
    private boolean checkColumnValid(int column, Rectangle r) {
        boolean valid = true;
        if (column < 0) {
            if (!getComponentOrientation().isLeftToRight()) {
                r.x = getWidth();
            }
            valid = false;
        } else if (column >= getColumnCount()) {
            if (getComponentOrientation().isLeftToRight()) {
                r.x = getWidth();
            }
            valid = false;
        }
        return valid;
    }

    /**
     * A row past the end puts y at the table height, which scrollToTheEnd relies on.
     */
    private boolean checkRowValid(int row, Rectangle r) {
        boolean valid = true;
        if (row < 0) {
            valid = false;
        } else if (row >= getRowCount()) {
            r.y = getHeight();
            valid = false;
        }

        return valid;
    }

    @Override
    public boolean isColumnSelected(int column) {
        if (isCellspanEnabled()) {
            int shift = getColspanShift(getSelectedRow(), column);
            return super.isColumnSelected(column + shift);
        }
        return super.isColumnSelected(column);
    }

    /**
     * Linear search by equality in insertion order; -1 when absent.
     */
    public int getRowNumber(R row) {
        int rowNumber = -1;

        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).equals(row)) {
                rowNumber = i;
                break;
            }
        }

        return rowNumber;
    }

    /**
     * Returns view indexes whose row object is in the given set, checking as many positions as
     * there are rows.
     */
    public Collection<Integer> getRowNumbers(Set<R> rows) {
        List<Integer> rowNumbers = Lists.newArrayList();

        for (int i = 0; i < this.rows.size(); i++) {
            if (rows.contains(getRow(i))) {
                rowNumbers.add(i);
            }
        }
        return rowNumbers;
    }

    /**
     * (row, model column) pairs rendered bold, created on first use.
     */
    private Multimap<Integer, Integer> cellBolds;

    public void setCellBoldFont(String column, boolean b) {
        setCellBoldFont(getRowCount() - 1, column, b);
    }

    /**
     * Clearing bold when nothing was ever bolded does nothing; otherwise the pair is added or
     * removed.
     */
    private void setCellBoldFont(int row, String column, boolean b) {
        if(!b && cellBolds == null) {
            return;
        }

        int modelIndex = myData.modelIndex(column);
        if(cellBolds == null) {
            cellBolds = HashMultimap.create();
        }
        if(!b) {
            cellBolds.remove(row, modelIndex);
        } else {
            cellBolds.put(row, modelIndex);
        }
    }

    /**
     * Row to model column to colour. It is kept null when empty, which lets prepareRenderer skip
     * the lookup.
     */
    private Map<Integer,Map<Integer,Color>> cellForegrounds;

    public void setCellForeground(String column, Color color) {
        setCellForeground(getRowCount() - 1, column, color);
    }

    /**
     * A null colour removes the cell's entry and prunes an empty row map, then the whole map when
     * it empties. A null colour with no map is a no-op.
     */
    public void setCellForeground(int row, String column, java.awt.Color color) {
        if(color != null || cellForegrounds != null) {
            int modelIndex = myData.modelIndex(column);
            if(cellForegrounds == null) {
                cellForegrounds = Maps.newHashMap();
            }

            Map<Integer, Color> colors = cellForegrounds.get(row);
            if(colors == null && color != null) {
                colors = new HashMap<Integer, java.awt.Color>(getColumnCount());
                cellForegrounds.put(row, colors);
            }

            if(color == null) {
                if(colors != null) {
                    if(colors.containsKey(modelIndex)) {
                        colors.remove(modelIndex);
                    }

                    if(colors.isEmpty()) {
                        cellForegrounds.remove(row);
                    }

                    if(cellForegrounds.isEmpty()) {
                        cellForegrounds = null;
                    }
                }
            } else {
                colors.put(modelIndex, color);
            }
        }
    }

    private Map<Integer, Map<Integer, Color>> cellBackgrounds;

    public void setCellBackground(String column, Color color) {
        setCellBackground(getRowCount() - 1, column, color);
    }

    /**
     * Same add and prune rules as setCellForeground, for backgrounds.
     */
    public void setCellBackground(int row, String column, java.awt.Color color) {

        if(color != null|| cellBackgrounds!= null) {
            int modelIndex = myData.modelIndex(column);
            if(cellBackgrounds == null) {
                cellBackgrounds = Maps.newHashMap();
            }

            Map<Integer, Color> colors = cellBackgrounds.get(row);
            if(colors == null && color != null) {
                colors = new HashMap<Integer, java.awt.Color>(getColumnCount());
                cellBackgrounds.put(row, colors);
            }

            if(color == null) {
                if(colors != null) {
                    if(colors.containsKey(modelIndex)) {
                        colors.remove(modelIndex);
                    }

                    if(colors.isEmpty()) {
                        cellBackgrounds.remove(row);
                    }

                    if(cellBackgrounds.isEmpty()) {
                        cellBackgrounds = null;
                    }
                }
            } else {
                colors.put(modelIndex, color);
            }
        }
    }

    /**
     * Row to background colour; entries are overwritten rather than removed, and a stored null is
     * ignored by prepareRenderer.
     */
    private Map<Integer, Color> rowBackgrounds;

    public void setRowBackground(Color color) {
        setRowBackground(getRowCount() - 1, color);
    }

    private Map<Integer, Color> rowForegrounds;

    public void setRowForeground(Color color) {
        setRowForeground(getRowCount() - 1, color);
    }

    public void setRowBackground(int row, Color backgroundColor) {
        if(rowBackgrounds == null) {
            rowBackgrounds = Maps.newHashMap();
        }

        rowBackgrounds.put(row, backgroundColor);
    }

    public void setRowForeground(int row, Color color) {
        if(rowForegrounds == null) {
            rowForegrounds = Maps.newHashMap();
        }
        rowForegrounds.put(row, color);
    }

    /**
     * Multi-select mode reads ids from the selection model; otherwise from the selected view rows.
     * The LinkedHashSet keeps order and drops duplicate ids.
     */
    public Collection<Integer> getSelectedIds() {
        Set<Integer> ids;
        if(isMultiSelectEnabled()) {
            Collection<R> selected = getSelection().getSelected();
            if(selected.isEmpty()) {
                ids = Collections.emptySet();
            } else {
                ids = Sets.newLinkedHashSet();
                for (R r : selected) {
                    ids.add(getId(r));
                }
            }
        } else {
            ids = Sets.newLinkedHashSet();
            int[] rows = getSelectedRows();
            if(rows.length > 0) {
                for (int row : rows) {
                    ids.add(getId((R)getRow(row)));
                }
            }
        }

        return ids;
    }

    /**
     * One id per row in insertion order; duplicates are kept.
     */
    public Collection<Integer> getIds() {
        List<Integer> ids = Lists.newArrayListWithCapacity(getRowCount());
        for (R r : rows) {
            ids.add(getId(r));
        }

        return ids;
    }

    // ---------------------   custom data management  ---------------------

    public boolean isEmpty() {
        return getModel().getRowCount() == 0;
    }

    public void deselect() {
        getSelection().deselect();
    }

    /**
     * Row numbers are captured before the deselect, since the selection is empty afterwards, and
     * then briefly highlighted.
     */
    public void deselectWithTrace() {
        final Collection<Integer> rowNumbers = getRowNumbers(Sets.newHashSet(getSelection().getSelected()));
        getSelection().deselect();
        showTrace(rowNumbers);
    }

    /**
     * Colours the rows pale blue and repaints. After 5000 ms a one-shot timer, which stops itself,
     * sets them to the table background. The entries stay in rowBackgrounds holding that colour.
     */
    public void showTrace(final Collection<Integer> rowNumbers) {
        setBackground(rowNumbers, Colors.PALE_BLUE);
        repaint();

        Timer timer = new Timer(5000, (e) -> {
            ((Timer) e.getSource()).stop();
            setBackground(rowNumbers, getBackground());
            repaint();
        });
        timer.start();
    }

    private void setBackground(final Collection<Integer> rowNumbers, java.awt.Color background) {
        for (Integer rowNumber : rowNumbers) {
            setRowBackground(rowNumber, background);
        }
    }

    /**
     * Removed TableColumn objects mapped to the view index they had.
     */
    private Map<TableColumn,Integer> hiddenColumnModels = Collections.emptyMap();

    public void hideColumns(String ... names) {
        if(names.length == 0) {
            return;
        }

        hiddenColumnModels = Maps.newHashMap();

        Set<String> toBeRemoved = Collections.emptySet();
        if(getColumnCount() > 0) {
            List<Integer> colsToBeRemoved = Lists.newArrayList();
            for (int i = getMultiSelectColumnCount(), columnCount = getColumnCount(); i < columnCount; i++) {
                if(toBeRemoved.contains(myData.nameByViewIndex(i))) {
                    colsToBeRemoved.add(i);
                }
            }

            // Removal runs from the highest index down so earlier removals do not shift indexes
            // still to be removed.
            for (int index : Ordering.natural().reverse().sortedCopy(colsToBeRemoved)) {
                TableColumn column = getColumnModel().getColumn(index);
                getColumnModel().removeColumn(column);
                hiddenColumnModels.put(column, index);
            }

            for (int j = 0; j < getColumnModel().getColumnCount(); j++) {
                // Remaining columns get their view position minus the multi-select count as model
                // index.
                getColumnModel().getColumn(j).setModelIndex(j - getMultiSelectColumnCount());
            }
        }

        myData.hideColumns(names);
    }

    private Optional<Runnable> excelExporter = Optional.empty();

    /**
     * Bound to the context menu through the annotation. An allow-check returning false cancels the
     * export. A per-table exporter runs in preference to the static exporter class, and reflection
     * failures are only printed.
     */
    @org.jdesktop.application.Action
    public void exportToExcel(){
        if(!allowExportCheck.isPresent() || allowExportCheck.get().get()) {
            if (excelExporter.isPresent()) {
                excelExporter.get().run();
            } else if (exporterClass != null) {
                try {
                    exporterClass.newInstance().exportTable(this);
                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Optional<Supplier<Boolean>> allowExportCheck = Optional.empty();

    public MyTable<R> allowExportCheck(Supplier<Boolean> callback){
        this.allowExportCheck = Optional.of(callback);
        return this;
    }

    @Override
    public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
        if(defaultRenderers != null && defaultRenderers.containsKey(columnClass)) {
            if(defaultRendererPool != null) {
                defaultRendererPool.put(columnClass, renderer);
            }
        } else {
            super.setDefaultRenderer(columnClass, renderer);
        }
    }

    @Override
    public void setDefaultEditor(Class<?> columnClass, TableCellEditor editor) {
        if(defaultEditors != null && defaultEditors.containsKey(columnClass)) {
            defaultEditorPool.put(columnClass, editor);
        } else {
            super.setDefaultEditor(columnClass, editor);
        }
    }

    /**
     * Every real column whose default renderer implements FixedWidthColumn and that has no stored
     * attr gets the width that renderer reports; stored settings are left as they are.
     */
    public void setDefaultFixedColumnWidths() {
        for (int i = 0; i < myData.getRealColumnCount(); i++) {
            int modelColumn = modelToView(i);
            if(modelColumn != -1) {
                Class columnClass = myData.getColumnClass(modelColumn);
                TableCellRenderer renderer = getDefaultRenderer(columnClass);
                if (renderer instanceof FixedWidthColumn) {
                    int width = ((FixedWidthColumn) renderer).getFixedWidth(columnClass);
                    Optional<ColumnAttr> attrs = columnAttrs.get(this.nameByModelIndex(i));
                    if (!attrs.isPresent()) {
                        setFixedWidth(i, width);
                    }
                }
            }
        }
    }

    /**
     * Only renderers created afterwards pick up the new precision.
     */
    public void setCurrencyPrecision(int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
    }

    /**
     * Empty when sorting was never set up; the chooser takes the view index of the named column.
     */
    public List<Comparator> getColumnComparators(String columnName) {
        if(chooser == null) {
            return Collections.emptyList();
        } else {
            return chooser.getComparatorsForColumn(modelToView(modelIndex(columnName)));
        }
    }

    /**
     * Deferred so rows added in the same event are laid out first. The row index equals the row
     * count, which is out of range, so getCellRect puts y at the table height and the scroll
     * reaches the very bottom.
     */
    public void scrollToTheEnd() {
        SwingUtilities.invokeLater(()-> {
            int rowCount = getRowCount();
            if (rowCount == 0) {
                return;
            }
            final Rectangle rect = getCellRect(rowCount, 0, true);
            scrollRectToVisible(rect);
        });
    }

    @Override
    public void setCellSelectionEnabled(boolean cellSelectionEnabled) {
        super.setCellSelectionEnabled(cellSelectionEnabled);
    }

    @Override
    public void setRowSelectionAllowed(boolean rowSelectionAllowed) {
        super.setRowSelectionAllowed(rowSelectionAllowed);
    }

    /**
     * With multi-select on, view 0 is reported under a fixed placeholder name, which
     * createDefaultColumnsFromModel then looks up among the column attrs.
     */
    public String nameByViewIndex(int columnIndex) {
        if (columnIndex == 0 && isMultiSelectEnabled()) {
            return "MULTI_SELECT_COLUMN";
        } else {
            return myData.nameByViewIndex(columnIndex);
        }
    }

    public String nameByModelIndex(int column) {
        return myData.nameByModelIndex(column);
    }

    public static void setExporter(Class<? extends MyTableExporter> exporterClass) {
        MyTable.exporterClass = exporterClass;
    }

    public JPopupMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * Kept for later builds and applied at once to an existing sorted list, which re-sorts it.
     */
    public void setComparator(Comparator<R> comparator) {
        this.comparator = comparator;
        if(sortedRows != null) {
            sortedRows.setComparator(comparator);
        }
    }

    public void setCellRendererHandler(CellRendererHandler<R> handler){
        this.cellRendererHandler = handler;
    }

    /**
     * Only one handler is kept; customizeForeground replaces any earlier one.
     */
    private CellRendererHandler<R> cellRendererHandler;

    /**
     * An empty Optional from the customizer keeps the foreground chosen by prepareRenderer.
     */
    public void customizeForeground(CellForegroundCustomizer<R> customizer) {
        setCellRendererHandler((component, row, rowIndex, column, selected) -> {
            customizer.getForeground(row, nameByViewIndex(column)).ifPresent(component::setForeground);
        });
    }

    /**
     * Makes the column editable and edits the selected row, or the last row when nothing is
     * selected.
     */
    public void editCell(String column) {
        if(getRowCount() == 0) {
            return;
        }

        setColumnEditable(column, true);
        int row = getRowCount() - 1;
        if(getSelectedRow() != -1) {
            row = getSelectedRow();
        }
        editCell(row, column);
    }

    /**
     * When editing actually starts, the row is selected and the editor takes focus so typing goes
     * straight in.
     */
    public void editCell(int row, String column) {
        if(getRowCount() == 0) {
            return;
        }

        int index = myData.modelIndex(column);
        if(editCellAt(row, index) && isEditing()) {
            getSelectionModel().setSelectionInterval(row, row);
            getEditorComponent().requestFocus();
        }
    }

    /**
     * Each resize, such as the table growing as rows are added, moves the viewport to the bottom.
     */
    public void scrollToTheEndOnUpdate() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                getScrollPane().getViewport().setViewPosition(new Point(0, getHeight()));
            }
        });
    }

    public MyTable<R> alignCenter(String ... names) {
        for (String name : names) {
            setHorizontalAlignment(name, HorizontalAlignment.Center);
        }
        return this;
    }

    public int getDecimalPrecision() {
        return decimalPrecision;
    }

    /**
     * Translates the view index through viewToModel before reading the stored alignment.
     */
    public HorizontalAlignment getHorizontalAlignment(int viewIndex) {
        return columns().get(viewToModel(viewIndex)).align;
    }

    public void selectFirstRow() {
        if(getRowCount() > 0) {
            selectRow(0);
        }
    }

    public void selectLastRow() {
        if(getRowCount() > 0) {
            selectRow(getRowCount() - 1);
        }
    }

    /**
     * Null is ignored; a row not in the table selects the first row instead.
     */
    public void selectRow(R row) {
        if(row == null) {
            return;
        }

        int rowNumber = getRowNumber(row);
        if(rowNumber == -1) {
            selectFirstRow();
        } else {
            selectRow(rowNumber);
        }
    }

    /**
     * Selects the row and the first data column after any multi-select column, then scrolls the
     * row into view. An index at or past the row count does nothing.
     */
    public void selectRow(int row) {
        int multiColumns = getMultiSelectColumnCount();

        if(row < getRowCount()) {
            getSelectionModel().setSelectionInterval(row, row);
            getColumnModel().getSelectionModel().setSelectionInterval(multiColumns, multiColumns);
            final Rectangle rect = getCellRect(row, 0, true);
            scrollRectToVisible(rect);
        }
    }

    /**
     * Read only when updateStructure builds the model, so it must be called before the first row
     * is added.
     */
    public MyTable<R> disableSorting() {
        sortingEnabled = false;
        return this;
    }

    /**
     * Probes the editor of each view column through row 0 and tells each StringEditor not to
     * select its text on start.
     */
    public void disableSelectAllInEditor() {
        for (int i = 0; i < getColumnCount(); i++) {
            TableCellEditor cellEditor = getCellEditor(0, i);
            if(cellEditor instanceof StringEditor) {
                ((StringEditor)cellEditor).disableSelectAll();
            }
        }
    }

    /** If no columns are given, all of them are enabled. */
    public void enableEditing(String ... columns) {
        List<String> cols = Lists.newArrayList(columns);
        if(cols.isEmpty()) {
            for (int i = 0; i < myData.getColumnCount(); i++) {
                cols.add(myData.getColumnName(i));
            }
        }

        for (String col : cols) {
            setColumnEditable(col, true);
        }
    }

    /**
     * The reorder map is read as giving, for each new position, the previous position of the row
     * now there. It is composed with the earlier map so sortMap always points to the index before
     * any sort. Example: rows A, B, C sorted to C, A, B give [2, 0, 1], so the map is {0:2, 1:0,
     * 2:1}. Re-sorting to B, C, A gives [2, 0, 1] again, composed to {0:1, 1:2, 2:0}.
     */
    private void updateSortMap(int[] viewRows) {
        Map<Integer, Integer> previousMap = null;
        if(sortMap == null) {
            sortMap = Maps.newHashMapWithExpectedSize(viewRows.length);
        } else {
            previousMap = ImmutableMap.copyOf(sortMap);
        }

        for (int i = 0; i < viewRows.length; i++) {
            int viewRow = viewRows[i];
            int originalRow = viewRow;

            if(previousMap != null) {
                Integer rowFromPreviousMap = previousMap.get(viewRow);
                if(rowFromPreviousMap != null) {
                    originalRow = rowFromPreviousMap;
                }
            }

            sortMap.put(i, originalRow);
        }
    }

    public void setContextMenuListener(ContextMenuListener listener) {
        this.contextMenuListener = listener;
    }

    public Object getColumnValue(Object row, int column) {
        return myData.getColumnValue((R)row, column);
    }

    public int getRealColumnCount() {
        return myData.getRealColumnCount();
    }

    public void clearRowBackgrounds() {
        if(rowBackgrounds != null) {
            rowBackgrounds.clear();
        }
    }

    public void clearCellForegrounds() {
        if(cellForegrounds != null) {
            cellForegrounds.clear();
        }
    }

    /**
     * Adds every row, in insertion order, to the multi-selection.
     */
    public void multiSelectAll() {
        getSelection().select(getRows());
    }

    public Optional<R> getSelected() {
        return Optional.ofNullable(getSelectedItem());
    }

    /**
     * Drops the current sort so rows show in insertion order; it needs the chooser, which exists
     * only with sorting enabled.
     */
    public void reorder() {
        if (rows.isEmpty()) return;
        chooser.clearComparator();
    }

    public void addEditableRow(R row) {
        myData.addEditableRow(row);
    }

    public Optional<R> selected() {
        return Optional.ofNullable(getSelectedItem());
    }

    public void withSelected(Consumer<R> consumer) {
        selected().ifPresent(consumer);
    }

    /**
     * Goes through setRenderer(String), so the renderer waits if the column does not exist yet.
     */
    public MyTable<R> setFourDigitYear(String column) {
        setRenderer(column, new DateRenderer("DD.MM.YYYY"));
        return this;
    }

    /**
     * -1 until the first createColumn; the fluent modifiers act on the column it points to.
     */
    private int lastModelIndex = -1;

    /**
     * Acts on the newest column and gives it a fixed width of 80.
     */
    public MyTable<R> fourDigitYear() {
        setRenderer(lastModelIndex, new DateRenderer("DD.MM.YYYY"));
        width(80);
        return this;
    }

    public void setExcelExporter(final Runnable callback) {
        this.excelExporter = Optional.of(callback);
    }

    /**
     * Records a scaled fixed width in columnAttrs only. It reaches the TableColumn when columns
     * are built or fixed widths re-applied, not on an existing column right away.
     */
    public MyTable<R> width(int width) {
        columnAttrs.setFixedWidth(nameByModelIndex(lastModelIndex), Swing.scaleByFontSize(width));
        return this;
    }

    /**
     * left, right and center apply at once, creating a per-column renderer if needed.
     */
    public MyTable<R> left() {
        setHorizontalAlignment(lastModelIndex, HorizontalAlignment.Left);
        return this;
    }

    public MyTable<R> right() {
        setHorizontalAlignment(lastModelIndex, HorizontalAlignment.Right);
        return this;
    }

    public MyTable<R> center() {
        setHorizontalAlignment(lastModelIndex, HorizontalAlignment.Center);
        return this;
    }

    /**
     * Renderers set by name before their column existed, waiting for createColumn.
     */
    private Map<String, TableCellRenderer> renderersToInstall = Maps.newHashMap();

    private boolean contextMenuEnabled = true;

    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    /**
     * Per-column-name settings, including fixed width, width and the hidden flag. They are
     * replaced by settingsChanged, merged in by enableColumnSettings and reset by clearStructure
     * outside a rebuild.
     */
    private ColumnAttrs columnAttrs = new ColumnAttrs();

    public Columns columns() {
        return myData.getColumns();
    }

    /**
     * Passed to the settings form.
     */
    private List<String> alwaysVisibleColumns = Collections.emptyList();

    public void setAlwaysVisibleColumns(String... columns) {
        alwaysVisibleColumns = ImmutableList.copyOf(columns);
    }

    /**
     * In multi-select mode returns the multi-selected rows; otherwise the single selected row, or
     * nothing.
     */
    public List<R> selectedOrMulti() {
        List<R> list = Lists.newArrayList();
        if (isMultiSelectEnabled()) {
            list.addAll(getMultiSelected());
        } else {
            selected().ifPresent(list::add);
        }
        return list;
    }

    /**
     * A row with its position in the insertion-order list.
     */
    public static class RowIndex<R> {
        public final R row;
        public final int index;

        public RowIndex(R row, int index) {
            this.row = row;
            this.index = index;
        }
    }

    /**
     * Returns the first match in insertion order, with that index.
     */
    public Optional<RowIndex<R>> find(Predicate<R> pred) {
        for (int i = 0; i < rows.size(); i++) {
            if(pred.test(rows.get(i))) {
                return Optional.of(new RowIndex<R>(rows.get(i), i));
            }
        }
        return Optional.empty();
    }

    /**
     * Holds at most one customizer; repeated calls return it until end() clears the slot, after
     * which a new one is created.
     */
    private Optional<ContextMenuCustomizer> contextMenuCustomizer = Optional.empty();

    public ContextMenuCustomizer contextMenu() {
        return contextMenuCustomizer.orElseGet(() -> {
            ContextMenuCustomizer c = new ContextMenuCustomizer(getContextMenu()){
                @Override
                public void end() {
                    super.end();
                    contextMenuCustomizer = Optional.empty();
                }
            };
            contextMenuCustomizer = Optional.of(c);
            return c;
        });
    }

    /**
     * Binds Enter in both input maps; the binding takes precedence over the table's own Enter
     * handling there.
     */
    public void onEnterPress(Runnable runnable) {
        installKeyStrokeHandler(KeyStroke.getKeyStroke("ENTER"), runnable);
    }

    public void stopEditing(){
        if(isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }

    // Builds columns from the model, applying stored column widths.
    @Override
    public void createDefaultColumnsFromModel() {
        TableModel model = getModel();
        if (model != null) {
            TableColumnModel columnModel = getColumnModel();
            while (columnModel.getColumnCount() > 0) {
                columnModel.removeColumn(columnModel.getColumn(0));
            }

            for (int i = 0; i < model.getColumnCount(); i++) {
                String name = nameByViewIndex(i);
                Optional<ColumnAttr> attr = columnAttrs.filter(a -> a.name.equals(name)).findFirst();
                TableColumn column;
                if (attr.isPresent()) {
                    if (attr.get().width > 0) {
                        column = new TableColumn(i, attr.get().width);
                    } else {
                        column = new TableColumn(i);
                    }
                    if (attr.get().isFixedWidth) {
                        setColumnFixedWidth(column, attr.get().width);
                    }
                } else {
                    column = new TableColumn(i);
                }
                addColumn(column);
            }
        }
    }

    /**
     * Overlays a greyed hint centred on the scroll pane. The hint listens to the model present at
     * call time and shows only while that model has no rows.
     */
    public DefaultOverlayable noContentHinted(String hint) {
        MyLabel label = MyLabel.create(hint).grayed();
        getModel().addTableModelListener(e -> label.setVisible(((TableModel)e.getSource()).getRowCount() == 0));
        return new DefaultOverlayable(getScrollPane(), label, SwingConstants.CENTER);
    }
}

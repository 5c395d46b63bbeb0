/*
 * Renders report output into an interactive XTable and turns user actions on it back into report
 * callbacks. The report driver calls outputCell for each value, which grows the table as needed
 * and applies template styling, while the create* methods record checkboxes, hyperlinks, links and
 * references in maps keyed by row and column. The constructor strips click listeners left on the
 * table by any earlier engine, and createSheet then attaches this engine's single- and
 * double-click listeners. Single clicks toggle checkboxes or notify hyperlink listeners, double
 * clicks open references, and selection changes report per-cell status values once
 * setStatusListener has run.
 */
package report.engine;

import beans.Hyperlink;
import beans.Select;
import beans.table2.Border;
import beans.table2.XTable;
import beans.table2.renderer.OldCurrencyRenderer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.util.Swing;
import common.swing2.table.renderer.JavaDateRenderer;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.poi.ss.usermodel.BorderStyle;

import report.Alignment;
import report.VerticalAlignment;
import report.model.Cell;
import report.model.Datasource;
import report.model.Template;
import report.output.CheckboxChangeEvent;
import report.output.CheckboxChangeListener;
import report.output.HyperlinkClickEvent;
import report.output.HyperlinkClickListener;
import report.output.LinkResolver;
import report.output.RefResolver;
import report.output.StatusListener;

import util.DS;
import util.RichString;
import util.collections.Vector;

public class SwingEngine implements ReportEngine {

    public XTable view;
    /**
     * Datasource for each table row, passed with checkbox change events; a row never given one
     * yields a null datasource in the event.
     */
    private Map<Integer, Datasource> rows = new HashMap<>();
    /**
     * Per-cell references, by row and then column, opened as forms on double click; created lazily
     * like the other optional maps, so it stays null until something is registered.
     */
    private Map<Integer, Map<Integer, Reference>> refs;
    /**
     * Whole-row reference ids handed to the RefResolver on a double click anywhere in the row;
     * these take priority over per-cell links and references.
     */
    private Map<Integer, Integer> rowRefs;
    /**
     * Link definitions per cell position, passed unchanged to the LinkResolver on double click.
     */
    private Map<Vector, List<Object>> links;
    private Map<Vector, Hyperlink> hyperlinks;
    private LinkResolver linkResolver;
    private RefResolver refResolver;
    /**
     * Checkbox cells: column, then row, then the attribute name bound to that cell.
     */
    private Map<Integer, Map<Integer, String>> checkboxes = new HashMap<>();
    /**
     * Current checkbox states by attribute name and then row, so checkboxes in different columns
     * that share an attribute and a row share one state; an absent entry counts as deactivated.
     */
    private Map<String, Map<Integer, Select>> checkboxValues = new HashMap<>();
    private List<CheckboxChangeListener> checkboxListeners;
    private List<HyperlinkClickListener> hyperlinkListeners;
    private Map<Vector, Object> statusValues;
    private StatusListener statusListener;
    /**
     * Last cell reported by fireSelectionChanged; -1 means nothing has been reported yet.
     */
    private int lastSelectedRow = -1;
    private int lastSelectedColumn = -1;
    MouseListener dblClickListener;
    MouseListener mouseListener;
    {
        // Built in an instance initializer, while the double-click listener is built in the
        // constructor; both must exist before initMouseListeners registers them.
        mouseListener = new SingleClickListener();
    }
    private Font boldFont;
    private Conn conn;
    private int decimalPrecision = 2;
    private boolean decimalCompact;

    /**
     * Target of a cell reference: the object schema and record id handed to the form manager.
     */
    static class Reference {

        ObjectSchema object;
        int id;

        public Reference(ObjectSchema object, int id) {
            this.object = object;
            this.id = id;
        }
    }

    class DblClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only the second click opens a reference; the single-click listener also receives
            // these events, since it does not check the click count.
            if (e.getClickCount() == 2) {
                openReference();
            }
        }
    }

    class SingleClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // toggles checkbox cells, otherwise notifies hyperlink listeners
            int selCol = view.getSelectedColumn();
            int selRow = view.getSelectedRow();

            if (checkboxes.containsKey(selCol)
                    && checkboxes.get(selCol).containsKey(selRow)) {
                String key = checkboxes.get(selCol).get(selRow);
                // The key always has an entry here, because createCheckbox creates the attribute's
                // state map when it registers the cell.
                Select value = checkboxValues.get(key).get(selRow);
                // A missing state means deactivated, since createCheckbox stores only activated
                // initial values.
                if (value == null) {
                    value = Select.DEACTIVATED;
                }
                Select newValue = (value == Select.ACTIVATED ? Select.DEACTIVATED
                        : Select.ACTIVATED);
                checkboxValues.get(key).put(selRow, newValue);
                view.getModel().setValueAt(newValue, selRow, selCol);
                // Listeners receive the row's datasource, the attribute name, the new state and
                // the row; the row update that follows repaints it.
                fireCheckboxChanged(new CheckboxChangeEvent(rows.get(selRow),
                        key, newValue, selRow));
                view.getModel().fireTableRowsUpdated(selRow, selRow);
            } else if (hyperlinks != null
                    && hyperlinks.containsKey(Vector.getSharedInstance(selRow,
                            selCol)) && hyperlinkListeners != null) {
                // Hyperlinks are checked only for cells that are not checkboxes, and only when
                // both a hyperlink map and listeners exist.
                for (HyperlinkClickListener l : hyperlinkListeners) {
                    l.linkClicked(new HyperlinkClickEvent(hyperlinks.get(Vector.getSharedInstance(
                            selRow, selCol))));
                }
            }
        }
    }

    public SwingEngine(XTable view, Conn conn) {
        this.view = view;
        this.conn = conn;
        // Bold variant of the table font, reused for every bold cell.
        boldFont = common.swing.util.Swing.getBoldFont(view.getFont());
        dblClickListener = new DblClickListener();
        // Renders decimals with zero places until setDecimalFormat installs another renderer.
        view.setDefaultRenderer(BigDecimal.class, new OldCurrencyRenderer(0));
        view.setDefaultRenderer(Date.class, new JavaDateRenderer());
        // Removes listeners of these inner classes whichever engine added them, so a reused table
        // does not dispatch clicks to an older engine's maps.
        cleanUpMouseListeners();
    }

    @Override
    public void createSheet() {
        // Repeated calls add nothing, because initMouseListener checks for the same instance
        // first.
        initMouseListeners();
    }

    @Override
    public void renameSheet(String name) {

    }

    private void initMouseListeners() {
        initMouseListener(dblClickListener);
        initMouseListener(mouseListener);
    }

    private void initMouseListener(MouseListener l) {
        boolean found = false;
        // Compares by identity, so each listener instance is registered at most once even when
        // several sheets are created.
        for (MouseListener ml : view.getMouseListeners()) {
            if (ml == l) {
                found = true;
                break;
            }
        }
        if (!found) {
            view.addMouseListener(l);
        }
    }

    @Override
    public void createRow(int rowNum) {
        view.addRow();
    }

    @Override
    public void setCellHeight(int height, int row) {

    }

    @Override
    public void outputCell(int row, int col, Object value, Cell cell,
            int maxColWidth, int maxRowHeight) {
        // Missing rows and columns are added before the value is set, so cells may be written in
        // any order.
        checkRows(row);
        checkColumns(col);
        view.setValue(row, col, value);
        setCellAttributes(row, col, cell, value);
    }

    private void checkRows(int row) {
        // Adds rows until index row exists: asking for row 4 in a table of 2 rows adds rows 2, 3
        // and 4.
        while (row >= view.getRowCount()) {
            view.addRow();
        }
    }

    private void checkColumns(int col) {
        int cols = view.getColumnCount();
        if (col >= cols) {
            // Adds col - cols + 1 columns labelled with their one-based position: with 3 columns
            // and col 5, columns labelled 4, 5 and 6 are added, leaving indices 0 to 5.
            for (int i = 0; i <= col - cols; i++) {
                view.getModel().addColumn(cols + i + 1);
            }
        }
    }

    public void createColumn(String name) {
        view.getModel().addColumn(name);
    }

    @Override
    public void setRowHeight(int row, int height) {

    }

    @Override
    public int getCellWidth(int col, int row) {
        return 0;
    }

    @Override
    public void merge(int colStart, int rowStart, int colEnd, int rowEnd,
            int color) {
        view.merge(colStart, rowStart, colEnd, rowEnd);
    }

    @Override
    public void finishSheet() {

    }

    @Override
    public Object getResult() {
        return view;
    }

    @Override
    public String open(String fileName) {
        return "";
    }

    public String save() {
        return null;
    }

    @Override
    public void outputPageNumber() {

    }

    @Override
    public void setColumnWidth(int col, int width, boolean point) {
        checkColumns(col);
        // scale the template width down to a table column width; columns only grow
        int convertedWidth = (int) (width / 36.56);
        // Columns only widen, so the largest width requested for a column wins.
        if (view.getColumnModel().getColumn(col).getPreferredWidth() < convertedWidth) {
            view.getColumnModel().getColumn(col).setPreferredWidth(
                    convertedWidth);
        }
    }

    @Override
    public void setupSheet(Template template) {

    }

    @Override
    public void setDecimalFormat(int places, boolean compact) {
        decimalPrecision = places;
        decimalCompact = compact;
        // The stored precision and compact flag are only recorded; the new renderer is what
        // changes the display.
        view.setDefaultRenderer(BigDecimal.class, new OldCurrencyRenderer(
                places, compact));
    }

    /**
     * Values are SwingConstants codes (CENTER 0, LEFT 2, RIGHT 4); GENERAL, FILL and JUSTIFY
     * render as left.
     */
    private static final Map<Alignment, Integer> alignmentMap = new HashMap<Alignment, Integer>() {

        {
            put(Alignment.GENERAL, 2);
            put(Alignment.LEFT, 2);
            put(Alignment.CENTER, 0);
            put(Alignment.RIGHT, 4);
            put(Alignment.FILL, 2);
            put(Alignment.JUSTIFY, 2);
        }
    };

    /**
     * Values are SwingConstants codes (CENTER 0, TOP 1, BOTTOM 3); JUSTIFY renders as top.
     */
    private static final Map<VerticalAlignment, Integer> verticalAlignmentMap = new HashMap<VerticalAlignment, Integer>() {

        {
            put(VerticalAlignment.TOP, 1);
            put(VerticalAlignment.CENTER, 0);
            put(VerticalAlignment.BOTTOM, 3);
            put(VerticalAlignment.JUSTIFY, 1);
        }
    };

    public void setCellAttributes(int row, int col, Cell cell, Object value) {
        if (cell == null) {
            // A null template cell keeps the table's default styling.
            return;
        }
        if (cell.getBackground() != null) {
            view.setBackground(cell.getBackground(), row, col);
        }
        // Bold, alignment and borders are applied only when the template cell has a font; the
        // background is applied regardless.
        if (cell.getFont() != null) {
            if (cell.getFont().isBold()) {
                view.setFont(boldFont, row, col);
            }
            // ignore font size
            view.setHorizontalAlignment(mapAlignment(cell.getAlignment()), row,
                    col);
            view.setVerticalAlignment(
                    mapVerticalAlignment(cell.getVerticalAlignment()), row, col);
            if (cell.hasBorder()) {
                // Each side gets width 1 unless its style is NONE, so every visible template
                // border style draws the same single line.
                Border b = new Border(cell.getLeftBorder() == BorderStyle.NONE ? 0
                        : 1, cell.getTopBorder() == BorderStyle.NONE ? 0 : 1,
                        cell.getRightBorder() == BorderStyle.NONE ? 0 : 1,
                        cell.getBottomBorder() == BorderStyle.NONE ? 0 : 1);
                view.setCellBorder(b, row, col);
            }
        }
        // A bold RichString value is shown bold even when the template cell is not.
        if (value instanceof RichString && ((RichString) value).isBold()) {
            view.setFont(boldFont, row, col);
        }
    }

    private static int mapVerticalAlignment(VerticalAlignment alignment) {
        // Alignments absent from the map, including null, fall back to TOP.
        return verticalAlignmentMap.containsKey(alignment) ? verticalAlignmentMap.get(alignment)
                : javax.swing.SwingConstants.TOP;
    }

    private static int mapAlignment(Alignment alignment) {
        // Alignments absent from the map, including null, fall back to LEFT.
        return alignmentMap.containsKey(alignment) ? alignmentMap.get(alignment)
                : javax.swing.SwingConstants.LEFT;
    }

    @Override
    public void startTable(String altName) {

    }

    @Override
    public void finishTable() {
    }

    @Override
    public void startTableHeader() {
    }

    @Override
    public void finishTableHeader() {
    }

    @Override
    public void startTableFooter() {
    }

    @Override
    public void finishTableFooter() {
    }

    @Override
    public void setParam(String name, Object value) {

    }

    public void removeParam(String name) {

    }

    private void cleanUpMouseListeners() {
        // Matching listeners are gathered first and removed afterwards in a separate loop.
        List<MouseListener> del = new ArrayList<>();
        if (view.getMouseListeners() != null) {
            for (MouseListener ml : view.getMouseListeners()) {
                if (ml instanceof DblClickListener
                        || ml instanceof SingleClickListener) {
                    del.add(ml);
                }
            }
        }
        for (MouseListener ml : del) {
            view.removeMouseListener(ml);
        }
    }

    public void createLink(int rowStart, int colStart, List<Object> defs) {
        if (links == null) {
            links = new HashMap<>();
        }
        // A later call for the same cell replaces the earlier definitions.
        links.put(new Vector(rowStart, colStart), defs);
    }

    public void createHyperlink(int rowStart, int colStart, Hyperlink link) {
        if (hyperlinks == null) {
            hyperlinks = Maps.newHashMap();
        }
        hyperlinks.put(new Vector(rowStart, colStart), link);
    }

    public void createReference(int rowStart, int refid) {
        if (rowRefs == null) {
            rowRefs = Maps.newHashMap();
        }
        // A later call for the same row replaces its id.
        rowRefs.put(rowStart, refid);
    }

    public void createReference(Datasource ds, String attr, String objectName,
            int row, int col, int rowEnd) {
        ObjectSchema object = null;
        // An explicit object name wins; otherwise attribute "id" means the datasource's own object
        // and any other attribute the object it refers to.
        if (objectName != null) {
            object = DataSchema.get(objectName);
        } else {
            if ("id".equals(attr)) {
                object = ds.getObjectSchema();
            } else {
                object = ds.getObjectSchema().getRefObject(attr);
            }
        }
        // The record id is read from the same attribute that chose the schema.
        int value = DS.getInt(ds, attr);
        Reference ref = new Reference(object, value);
        if (refs == null) {
            refs = new HashMap<>();
        }
        Map<Integer, Reference> rs = refs.get(row);
        if (rs == null) {
            rs = new HashMap<>();
            refs.put(row, rs);
        }
        // Col -1 registers the reference on columns 0 to rowEnd - 1 of the row: rowEnd 3 covers
        // columns 0, 1 and 2.
        if (col == -1) {
            for (int i = 0; i < rowEnd; i++) {
                rs.put(i, ref);
            }
        } else {
            rs.put(col, ref);
        }
    }

    public void fireCheckboxChanged(CheckboxChangeEvent e) {
        if (checkboxListeners != null) {
            // Listeners are called in the order they were added.
            for (CheckboxChangeListener l : checkboxListeners) {
                l.checkboxChanged(e);
            }
        }
    }

    public void addCheckboxChangeListener(CheckboxChangeListener listener) {
        if (checkboxListeners == null) {
            checkboxListeners = new ArrayList<>();
        }
        checkboxListeners.add(listener);
    }

    public void addLinkClickListener(HyperlinkClickListener l) {
        if (hyperlinkListeners == null) {
            hyperlinkListeners = Lists.newArrayList();
        }
        hyperlinkListeners.add(l);
    }

    public Select createCheckbox(Datasource ds, String attr, int rowStart, int colStart) {
        Map<Integer, String> m = checkboxes.get(colStart);
        if (m == null) {
            m = new HashMap<>();
            checkboxes.put(colStart, m);
        }
        String key = null;
        // Only the first attribute registered for a cell is kept; later calls for that cell change
        // no map but still return the datasource value.
        if (!m.containsKey(rowStart)) {
            m.put(rowStart, attr);
            key = attr;
            // putIfAbsent keeps states already recorded for other rows of the same attribute.
            checkboxValues.putIfAbsent(key, new HashMap<Integer, Select>());
            if (ds.getBoolean(attr)) {
                checkboxValues.get(key).put(rowStart, Select.ACTIVATED);
            }
        }
        // The state is recomputed from the datasource for the caller to write into the cell.
        return ds.getBoolean(attr) ? Select.ACTIVATED
                : Select.DEACTIVATED;
    }

    @Override
    public boolean supportsFeedback() {
        return true;
    }

    public void setRowDatasource(int row, Datasource ds) {
        rows.put(row, ds);
    }

    @Override
    public void setNoPageBreakEnd() {
    }

    @Override
    public void setNoPageBreakBegin() {
    }

    public void setStatus(int row, int column, Object value) {
        if (statusValues == null) {
            statusValues = new HashMap<>();
        }
        // Replaces any earlier status for the cell.
        statusValues.put(new Vector(row, column), value);
    }

    public void setStatusListener(StatusListener l) {
        statusListener = l;
        // Both the column and the row selection models are watched, since moving within a row
        // changes only the column selection; each call adds another pair of listeners.
        view.getColumnModel().getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Events fired while the selection is still being adjusted are skipped.
                        if (!e.getValueIsAdjusting()) {
                            fireSelectionChanged();
                        }
                    }
                });
        view.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        if (!e.getValueIsAdjusting()) {
                            fireSelectionChanged();
                        }
                    }
                });
    }

    private void fireSelectionChanged() {
        // Both models can fire for one click; comparing with the last cell reports each newly
        // selected cell once.
        if (view.getSelectedRow() == lastSelectedRow
                && view.getSelectedColumn() == lastSelectedColumn) {
            return;
        }
        lastSelectedRow = view.getSelectedRow();
        lastSelectedColumn = view.getSelectedColumn();
        if ((view.getSelectedColumn() != -1)
                && (view.getSelectedRow() != -1)
                && (statusListener != null)
                && (statusValues != null)) {
            // A selected cell with no status passes null to the listener.
            statusListener.showStatus(statusValues.get(
                            Vector.getSharedInstance(view.getSelectedRow(), view.getSelectedColumn())));
        }
    }

    @Override
    public void setCellClass(int row, int column, String className) {
    }

    public void setLinkResolver(LinkResolver re) {
        this.linkResolver = re;
    }

    public void setRefResolver(RefResolver re) {
        this.refResolver = re;
    }

    private void openReference() {
        int selRow = view.getSelectedRow();
        int selCol = view.getSelectedColumn();
        // Search order is whole-row reference, then link, then cell reference; the first match
        // ends the search even when its resolver is unset, and then nothing opens.
        if (rowRefs != null && rowRefs.containsKey(selRow)) {
            if (refResolver != null) {
                refResolver.openReference(rowRefs.get(selRow));
            }
        } else
            if (links != null
                    && links.containsKey(Vector.getSharedInstance(selRow, selCol))) {
                if (linkResolver != null) {
                    linkResolver.resolve(links.get(Vector.getSharedInstance(selRow, selCol)));
                }
            } else if (refs != null && refs.containsKey(selRow)
                    && refs.get(selRow).containsKey(selCol)) {
                Reference ref = refs.get(selRow).get(selCol);
                FormContext context = new FormContext(view, conn);
                // The form opens in "sdi" frame mode with the table and this engine's connection
                // in its context.
                context.setParam("frame-mode", "sdi");
                FormManager.self.openForm(ref.object, FormMode.FORM, ref.id, context);
            }
    }

    @Override
    public void setFooter(HeaderFooter value) {

    }

    @Override
    public void setHeader(HeaderFooter value) {

    }
}

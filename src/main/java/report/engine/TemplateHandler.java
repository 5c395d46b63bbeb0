/*
 * Abstract base for reading a report template row by row, leaving row classification, cell
 * content, sizes and row parameters to subclasses while it supplies shared lookups. The
 * no-argument helpers such as isTableFooter, getSource, hasAttr and notEmptyRow act on
 * getCurrentRowNumber. Attribute queries go through getParameters, background expressions come
 * from the per-row backgrounds map, and merged regions come from mergedRegions under a combined
 * row and column key.
 */
package report.engine;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;

import report.model.Cell;
import report.model.Template;
import report.output.RowType;

public abstract class TemplateHandler {

    protected Template template;
    /**
     * Keyed by row * Short.MAX_VALUE + col, the key getMergedRegion reads.
     */
    protected Map<Integer, CellRangeAddress> mergedRegions = new HashMap<>();
    /**
     * Per row, each background expression mapped to a short index; stays null unless set.
     */
    protected Map<Integer, Map<String, Short>> backgrounds;
    /**
     * Default of 15, returned by getStandardRowHeight.
     */
    protected int standardRowHeight = 15;

    // tabelleninterne Abschnitte

    public boolean isTableFooter() {
        return isTableFooter(getCurrentRowNumber());
    }

    public boolean isTableTotalFooter() {
        return isTableTotalFooter(getCurrentRowNumber());
    }

    public boolean isTableContent() {
        return isTableContent(getCurrentRowNumber());
    }

    public abstract int getColumnCount();

    public abstract int getRowCount();

    protected abstract String getParamString(int row);

    public abstract boolean isTableHeader(int row);

    public abstract boolean isTableContent(int row);

    public abstract boolean isTableFooter(int row);

    public abstract boolean isTableTotalFooter(int row);

    public abstract boolean isMatrixRow(int row);

    public abstract RowType getRowType(int row);

    public abstract Font getFont(int row, int col);

    public abstract Cell getCell(int row, int col, String altParam);

    public abstract Collection<CellRangeAddress> getMergedRegions();

    public abstract boolean begin();

    public abstract boolean notEnd();

    public abstract void nextRow();

    public abstract void setCurrentRowNumber(int row);

    public abstract int getCurrentRowNumber();

    public abstract RowType getCurrentRowType();

    public abstract Color getBackground(int col, String altParam);

    /**
     * Parameter der Zeile
     */
    public abstract Parameters getParameters(int rowNum);

    public abstract int getCellWidth(int col, int row);

    public abstract int getCellHeight(int col, int row);

    public abstract int getRowHeight(int row);

    public abstract int getColumnWidth(int col);

    public int getStandardRowHeight() {
        return standardRowHeight;
    }

    public abstract String getSource(int row);

    public abstract boolean existsRow(int rowNumber);

    public abstract boolean existsRow();

    public abstract boolean notEmptyCell(int row, int col);

    public Collection<String> getBackgroundExpressions(int row) {
        if (backgrounds != null) {
            // Returns null rather than an empty set when there is no map or no entry for the row.
            if (backgrounds.containsKey(row)) {
                return backgrounds.get(row).keySet();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Short getBackgroundIndex(int row, String expr) {
        // Null when expr is null or either lookup misses.
        return expr != null && backgrounds != null && backgrounds.containsKey(row)
                && backgrounds.get(row).containsKey(expr) ? backgrounds.get(row).get(expr) : null;
    }

    /*
     * ATTR
     */
    public String getAttrValue(int row, String attr) {
        return getAttrValue(row, attr, null);
    }

    public String getAttrValue(int row, String attr, String def) {
        // Requires getParameters to return an object for the row.
        return getParameters(row).getValue(attr, def);
    }

    public String getAttrValue(int row, String[] attrs) {
        String val = null;
        // The first attribute with a non-null value wins in array order; with none, or an empty
        // array, the result is null.
        for (String attr : attrs) {
            val = getAttrValue(row, attr);
            if (val != null) {
                break;
            }
        }
        return val;
    }

    public abstract String getKeyword(int row);

    /**
     * Hat die Zeile das Attribut?
     */
    public boolean hasAttr(int row, String attr) {
        return getAttrValue(row, attr) != null;
    }

    /**
     * Hat die Zeile das Attribut?
     */
    public boolean hasAttrs(int row, String attr, String def) {
        return getAttrValue(row, attr, def) != null;
    }

    public CellRangeAddress getMergedRegion(int row, int col) {
        // Row 2, col 5 gives 2 * 32767 + 5 = 65539; keys stay distinct only while col is below
        // 32767.
        return mergedRegions.get(row * Short.MAX_VALUE + col);
    }

    public boolean notEmptyRow(int row) {
        boolean notEmpty = false;
        // Stops at the first non-empty cell; with zero columns the row counts as empty, so
        // isEmptyRow returns true.
        for (int i = 0; i < getColumnCount(); i++) {
            if (notEmptyCell(row, i)) {
                notEmpty = true;
                break;
            }
        }
        return notEmpty;
    }

    public boolean notEmptyRow() {
        return notEmptyRow(getCurrentRowNumber());
    }

    public boolean isEmptyRow() {
        return !notEmptyRow();
    }

    public abstract Object getCellValue(int col, int row);

    /*
     * Template
     */
    public Template getTemplate() {
        return template;
    }

    public String getSource() {
        return getSource(getCurrentRowNumber());
    }

    public boolean hasAttr(String attr) {
        return hasAttr(getCurrentRowNumber(), attr);
    }

    public String getAttrValue(String attr) {
        return getAttrValue(getCurrentRowNumber(), attr);
    }

    public List<String> getAttrValues(String attr) {
        return getParameters(getCurrentRowNumber()).getValues(attr);
    }

    public HeaderFooter getFooter() {
        // Both header and footer are null unless a subclass overrides them.
        return null;
    }

    public HeaderFooter getHeader() {
        return null;
    }
}

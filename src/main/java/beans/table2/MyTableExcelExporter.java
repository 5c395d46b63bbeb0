/*
 * Exports a MyTable to Excel and tunes the page layout by the number of exported columns. The
 * instance entry point shows a wait cursor and converts the table with ExcelTable.from. The static
 * export looks up a TableTuning for one to four columns and otherwise uses the landscape,
 * fit-to-width default. It then applies fitting, orientation and, when a stretch factor is set,
 * fixed widths for stretchable columns before calling ExcelTableExporter.
 */
package beans.table2;

import com.google.common.collect.ImmutableMap;

import common.base.util.Option;
import common.swing.component.table.MyTable;
import common.swing.component.table.MyTableExporter;
import common.swing.util.Swing;

import java.util.Map;

import javax.swing.table.TableColumn;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;

public class MyTableExcelExporter implements MyTableExporter{

    /**
     * Used for any column count not in the map, such as zero or five or more: no stretching,
     * landscape, fit to width.
     */
    private static final TableTuning DEFAULT_TUNING = new TableTuning(Option.undef(), ExcelTable.Orientation.Landscape, true);
    
    /**
     * Layout choices for one export: an optional share of the page width for each stretchable
     * column, the page orientation, and whether to fit the table to the page width.
     */
    private static final class TableTuning{
        
        public final Option<Double> strechedColumnFactor;
        public final ExcelTable.Orientation orientation;
        public final boolean fit;
        
        public TableTuning(Option<Double> strechedColumnFactor, ExcelTable.Orientation orientation, boolean fit) {
            this.strechedColumnFactor = strechedColumnFactor;
            this.orientation = orientation;
            this.fit = fit;
        }
    }

    public static void export(MyTable<?> table) {
        new MyTableExcelExporter().exportTable(table);
    }

    @Override
    public void exportTable(MyTable<?> table) {
        // The default cursor is restored in finally, even when conversion or export throws.
        Swing.showWaitCursor(table);
        try {
            export(ExcelTable.from(table), table);
        } finally {
            Swing.showDefaultCursor(table);
        }
    }

    /**
     * Chooses fitting, orientation and stretched column widths by the number of columns, then exports.
     */ 
    public static void export(ExcelTable<?> table, MyTable<?> myTable) {
        TableTuning tuning = DEFAULT_TUNING;
        // Keyed by ExcelTable column count. Two columns, for example, give portrait, no fit, and a
        // third of the page width for each stretchable column.
        Map<Integer, TableTuning> tables = ImmutableMap.of(
        		1, new TableTuning(Option.of(1.0 / 3.0), ExcelTable.Orientation.Portrait, false),
                2, new TableTuning(Option.of(1.0 / 3.0), ExcelTable.Orientation.Portrait, false),
                3, new TableTuning(Option.undef(), ExcelTable.Orientation.Portrait, true),
                4, new TableTuning(Option.of(1.0 / 4.0), ExcelTable.Orientation.Landscape, false));
        if (tables.containsKey(table.getColumnCount())) {
            tuning = tables.get(table.getColumnCount());
        }

        if (tuning.fit) {
            table.fitToWidth();
        }
        table.setOrientation(tuning.orientation);
        if (tuning.strechedColumnFactor.defined()) {
            setColumnWidths(table, tuning, myTable);
        }
        ExcelTableExporter.export(table);
    }

    private static void setColumnWidths(ExcelTable<?> table, TableTuning tuning, MyTable myTable) {
        for (int i=0;i<table.getColumnCount();i++) {
            // The MyTable column index is shifted by its multi-select column count, so Excel
            // column i is checked against MyTable column i plus that count.
            if (isStretchWidthColumn(myTable.getColumnModel().getColumn(i+myTable.getMultiSelectColumnCount()))) {
                // Worked example: portrait 787 times 1/3 truncates to 262, and landscape 1077
                // times 1/4 truncates to 269.
                int pageWidth = (tuning.orientation == ExcelTable.Orientation.Portrait ? 787 : 1077);
                int width = (int) (pageWidth * tuning.strechedColumnFactor.value());
                table.setWidth(table.getName(i), width);
            }
        }
    }
    
    private static boolean isStretchWidthColumn(TableColumn column) {
        // A column counts as stretchable only if its max width differs from both its min and its
        // preferred width; min = max = 80, for example, is fixed.
        return column.getMaxWidth() != column.getMinWidth() && column.getMaxWidth() != column.getPreferredWidth();
    }
}

package common.swing.component.table;

/**
 * Exports a table's contents; the implementation is set once with MyTable.setExporter and created
 * per export through its no-argument constructor.
 */
public interface MyTableExporter {
    void exportTable(MyTable<?> table);
}

/*
 * Row whose cell values are read by column index.
 */
package common.swing.component.table.model;

public interface IRow {
    Object getValue(int index);
}

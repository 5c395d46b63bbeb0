/*
 * Moves row i to index j by removing and reinserting it.
 */
package common.swing.component.table;

public class TableUtils {
    public static <R> void swap(int i, int j, MyTable<R> table) {
        table.insertRow(table.removeRowAt(i), j);
    }
}
